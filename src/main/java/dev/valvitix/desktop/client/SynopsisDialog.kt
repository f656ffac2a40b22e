/*
 * Shows a modal synopsis dialog for a catalog row and reports whether the user chose the primary
 * open action. show lays out a poster beside the category, title, facts and plot. It then hands
 * request a callback that fills those labels whenever title details arrive, with the closed flag
 * guarding answers that come too late. The checkbox reports each change through onAskFirst at once
 * rather than at close. PosterView paints the cover image, or a gradient with a type glyph when no
 * image is available.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.TitleDetails
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

internal object SynopsisDialog {
    fun show(
        owner: Window?,
        row: CatalogRow,
        primary: String,
        askFirst: Boolean,
        onAskFirst: (Boolean) -> Unit,
        request: ((TitleDetails?) -> Unit) -> Unit,
    ): Boolean {
        // Only the primary button sets confirmed; Close, Escape and closing the window all dispose
        // without it, so show returns false.
        var confirmed = false
        var closed = false
        val dialog = JDialog(owner, row.name, Dialog.ModalityType.APPLICATION_MODAL)
        val openButton = Grn.primary(primary) {
            confirmed = true
            dialog.dispose()
        }
        val title = Grn.wrap(row.name, 26f, Grn.text).apply {
            font = Grn.font(26f, bold = true)
        }
        val category = Grn.wrap(
            if (row.group.isBlank()) "" else LiveScreen.displayCategory(row.group),
            13f,
            Grn.muted,
        ).apply { isVisible = row.group.isNotBlank() }
        // Facts and credits start hidden and appear only once the details yield non-blank text for
        // them.
        val facts = Grn.wrap("", 14f, Grn.accent).apply { isVisible = false }
        val plot = Grn.wrap(I18n.tr("Cargando sinopsis…"), 16f, Grn.text)
        val credits = Grn.wrap("", 13f, Grn.muted).apply { isVisible = false }
        val textColumn = Grn.vertical(plot, credits, gap = 14)
        val scroll = JScrollPane(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(textColumn, BorderLayout.NORTH)
        }).apply {
            border = BorderFactory.createEmptyBorder(); isOpaque = false
            viewport.isOpaque = false; putClientProperty(Grn.CUSTOM, true)
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 16
        }
        val text = Grn.vertical(category, title, facts, gap = 6)
        val info = Grn.transparent(BorderLayout(0, 14)).apply {
            add(text, BorderLayout.NORTH)
            add(scroll, BorderLayout.CENTER)
        }
        val askFirstBox = JCheckBox(I18n.tr("Mostrar la sinopsis antes de abrir"), askFirst).apply {
            isOpaque = false; foreground = Grn.muted; font = Grn.font(13f)
            addActionListener { onAskFirst(isSelected) }
        }
        val actions = Grn.transparent(BorderLayout(12, 0)).apply {
            add(askFirstBox, BorderLayout.WEST)
            add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
                add(Grn.quiet("Cerrar") { dialog.dispose() })
                add(openButton)
            }, BorderLayout.EAST)
        }
        val body = Grn.transparent(BorderLayout(24, 0)).apply {
            add(Grn.transparent(BorderLayout()).apply { add(PosterView(row), BorderLayout.NORTH) }, BorderLayout.WEST)
            add(info, BorderLayout.CENTER)
        }
        val root = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(22, 24, 18, 24)
            add(body, BorderLayout.CENTER)
            actions.border = BorderFactory.createEmptyBorder(16, 0, 0, 0)
            add(actions, BorderLayout.SOUTH)
        }
        root.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.contentPane = root
        // Enter fires openButton as the default button, the same as clicking it.
        dialog.rootPane.defaultButton = openButton
        ClientTheme.applyTheme(root)
        dialog.setSize(800, 500)
        dialog.minimumSize = Dimension(640, 420)
        dialog.setLocationRelativeTo(owner)
        // request runs before the dialog is shown; if it answers at once, the labels are already
        // filled when the window appears.
        request { details ->
            // Details may arrive after the dialog has been closed.
            if (closed) return@request
            plot.text = details?.plot ?: I18n.tr("Sin sinopsis disponible.")
            // Missing parts drop out, and null details hide the line entirely; year "2010" and
            // rating "8.1" alone give "2010  ·  ★ 8.1".
            val line = listOfNotNull(
                details?.year,
                details?.duration,
                details?.rating?.let { "★ $it" },
                details?.genre,
            ).joinToString("  ·  ")
            facts.text = line; facts.isVisible = line.isNotBlank()
            val people = listOfNotNull(
                details?.director?.let { "${I18n.tr("Dirección")}: $it" },
                details?.cast?.let { "${I18n.tr("Reparto")}: $it" },
            ).joinToString("\n")
            credits.text = people; credits.isVisible = people.isNotBlank()
            // The new text changes the column's height, so it is laid out again for the scroll
            // pane to pick up.
            textColumn.revalidate(); textColumn.repaint()
        }
        // The modal dialog keeps pumping events while it is shown, so this queued request lands
        // after the window is visible.
        SwingUtilities.invokeLater { openButton.requestFocusInWindow() }
        dialog.isVisible = true
        // A visible modal dialog blocks setVisible until it is disposed, so from here on late
        // details are ignored.
        closed = true
        return confirmed
    }

    private class PosterView(private val row: CatalogRow) : JPanel() {
        /**
         * Hands LogoCache a callback that repaints this panel.
         */
        private val images = LogoCache(target = 440) { repaint() }

        init {
            isOpaque = false; putClientProperty(Grn.CUSTOM, true)
            preferredSize = Dimension(224, 336)
            getAccessibleContext().accessibleName = row.name
        }

        override fun paintComponent(g: Graphics) {
            val graphics = g.create() as Graphics2D
            try {
                Grn.paintQuality(graphics)
                // Rounded outline with 22-pixel arcs, used as the image clip, the fallback fill
                // and the border.
                val shape = RoundRectangle2D.Float(0f, 0f, width - 1f, height - 1f, 22f, 22f)
                val image = row.icon.takeIf(String::isNotBlank)?.let(images::get)
                if (image != null) {
                    val oldClip = graphics.clip
                    graphics.clip(shape)
                    // Cover-style scaling: the larger ratio fills the panel and the overflow is
                    // cropped evenly; a 300×300 image in a 224×336 panel scales by 1.12 to
                    // 336×336, drawn at x −56.
                    val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
                    val drawWidth = (image.width * scale).toInt()
                    val drawHeight = (image.height * scale).toInt()
                    graphics.drawImage(image, (width - drawWidth) / 2, (height - drawHeight) / 2, drawWidth, drawHeight, null)
                    // The old clip is restored so the border stroke on the shape's edge is not
                    // clipped.
                    graphics.clip = oldClip
                } else {
                    graphics.paint = GradientPaint(
                        0f, 0f, ClientTheme.tone(0xE2EEFA, 0x1B2A3E),
                        0f, height.toFloat(), ClientTheme.tone(0xF9FBFE, 0x101A27),
                    )
                    graphics.fill(shape)
                    // Series and episode rows get the series glyph and every other kind the movies
                    // glyph, a third of the shorter side (112 px at 224×336).
                    val glyph = if (row.kind == "series" || row.kind == "episode") GrnGlyph.SERIES else GrnGlyph.MOVIES
                    val size = minOf(width, height) / 3
                    GrnIcon(glyph, size) { Grn.muted }.paintIcon(
                        this,
                        graphics,
                        (width - size) / 2,
                        (height - size) / 2,
                    )
                }
                graphics.color = Grn.outline
                graphics.stroke = BasicStroke(1f)
                graphics.draw(shape)
            } finally {
                // Disposes only the copy from create(), leaving the caller's Graphics state
                // untouched.
                graphics.dispose()
            }
        }
    }
}
