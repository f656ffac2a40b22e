/*
 * Builds a settings screen from a list of tiles: each tile becomes a button with a framed glyph
 * icon, set in a grid whose column count follows the screen width. refresh enables each button
 * from its tile's availability check and shows a plain-text form of the status string, hiding the
 * line when nothing is left. focusFirst picks the first button that is enabled at that moment, so
 * its choice depends on the states the last refresh set. The buttons map keeps tiles in insertion
 * order, which is also their grid order.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.LinkedHashMap
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlin.ranges.coerceIn

/**
 * Settings hub: one button per tile in a responsive grid, plus a status line.
 */
class SettingsScreen(
    private val onBack: () -> Unit,
    tiles: List<SettingsTile>,
) : GrnBackdrop(GrnBackdrop.Style.SECTIONS) {

    /**
     * Insertion-ordered, so refresh and focusFirst walk the tiles in the same order they were
     * added to the grid.
     */
    private val buttons = LinkedHashMap<SettingsTile, JButton>()
    private val status = Grn.wrap("", 14f)
    /**
     * Zero rows lets GridLayout add rows as needed; three columns is only the starting value,
     * which the resize listener replaces.
     */
    private val grid = Grn.transparent(GridLayout(0, 3, 12, 12))

    init {
        Grn.arrowNavigation(this)

        val back = Grn.button("", ButtonStyle.ICON) { onBack() }
        back.icon = GrnIcon(GrnGlyph.BACK, 22) { Grn.text }
        back.accessibleContext.accessibleName = "Volver"
        back.toolTipText = "Volver · Alt+←"

        val head = Grn.transparent(FlowLayout(FlowLayout.LEADING, 10, 0))
        head.add(back)
        head.add(GrnMark(32))
        head.add(Grn.heading("Ajustes", 26f))

        for (tile in tiles) {
            val button = Grn.action(tile.label, tile.run)
            button.horizontalAlignment = SwingConstants.LEADING
            // The icon reads the button's enabled state each time it paints, so a refresh that
            // disables the button also mutes its glyph.
            button.icon = FramedIcon(tile.glyph) { button.isEnabled }
            button.iconTextGap = 14
            button.font = Grn.font(16f, bold = true)
            button.border = BorderFactory.createEmptyBorder(14, 16, 14, 16)
            button.accessibleContext.accessibleDescription = tile.description
            button.toolTipText = tile.description
            buttons[tile] = button
            grid.add(button)
        }

        val column = ScreenColumn(1100)
        column.add(head)
        column.add(Grn.wrap("Listas, reproducción y ajustes de GRN, en un solo lugar.", 15f))
        column.add(grid)
        column.add(status)
        add(column.scrolling(), BorderLayout.CENTER)

        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) {
                // About 320 pixels per column, clamped: width 700 gives 2, width 250 gives 0 and
                // becomes 1, width 1400 gives 4 and becomes 3.
                val columns = (width / 320).coerceIn(1, 3)
                // The layout is changed only when the count differs, so most resize events cause
                // no revalidate.
                if ((grid.layout as GridLayout).columns != columns) {
                    (grid.layout as GridLayout).columns = columns
                    grid.revalidate()
                }
            }
        })
    }

    fun refresh(statusText: String) {
        // available is called again on every refresh, so tiles can turn on or off without
        // rebuilding the screen.
        for ((tile, button) in buttons) button.isEnabled = tile.available()
        // Tags become spaces and &amp; is decoded last, so "&amp;lt;" ends as "&lt;", not "<";
        // whitespace runs then collapse.
        val label = statusText.replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace(Regex("\\s+"), " ")
            .trim()
        status.text = label
        // The line is hidden when stripping leaves only blanks, e.g. "<b> </b>" becomes an empty
        // label.
        status.isVisible = label.isNotBlank()
        revalidate()
        repaint()
    }

    fun focusFirst() {
        // Finds nothing when every button is disabled, and focus then stays where it was.
        buttons.values.firstOrNull { it.isEnabled }?.requestFocusInWindow()
    }

    private class FramedIcon(
        private val glyph: GrnGlyph,
        private val enabled: () -> Boolean,
    ) : Icon {
        override fun getIconWidth(): Int = 40
        override fun getIconHeight(): Int = 40

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                Grn.paintQuality(g2)
                g2.color = Grn.background
                g2.fillRoundRect(x, y, 40, 40, 14, 14)
                g2.color = Grn.outline
                // The outline uses 39 so the one-pixel stroke lands inside the 40-pixel filled
                // box.
                g2.drawRoundRect(x, y, 39, 39, 14, 14)
                // The 22-pixel glyph is centred in the 40-pixel frame with a 9-pixel margin on
                // each side (9 + 22 + 9 = 40).
                GrnIcon(glyph, 22) { if (enabled()) Grn.accent else Grn.muted }
                    .paintIcon(c, g2, x + 9, y + 9)
            } finally {
                g2.dispose()
            }
        }
    }
}
