/*
 * Builds the Swing landing screen for a chosen list, with a brand row, the list name, three
 * section buttons keyed by kind, a feedback column and secondary actions. Callers push a
 * ListLandingState into render, which keeps it as the current state and updates enabled flags,
 * visibility and text. render also moves keyboard focus off a section button that is about to be
 * disabled, and onto the first section once sections open up. focusSection lets callers ask for a
 * section and falls back to retry, cancel or settings.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

internal class ListLandingScreen(
    private val onSection: (String) -> Unit,
    onSettings: () -> Unit,
    onChangeList: () -> Unit,
    onUpdate: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) : GrnBackdrop(GrnBackdrop.Style.SECTIONS) {
    private val column = ScreenColumn(1_280)
    private val listName = Grn.heading("Mi lista", 26f)
    /**
     * Insertion-ordered map from kind ("live", "movie", "series") to button, so the buttons join
     * the row in that order and render can look up "live" by key.
     */
    private val sections = linkedMapOf<String, JButton>()
    private val status = Grn.wrap("", 14f)
    private val progress = Grn.wrap("", 14f)
    private val loadingMark = Grn.transparent(FlowLayout(FlowLayout.LEADING, 0, 0)).apply { add(GrnMark(48)) }
    private val cancel = Grn.action("Cancelar", onCancel)
    private val retry = Grn.action("Reintentar", onRetry).apply { isVisible = false }
    private val settings = Grn.quiet("Ajustes", onSettings)
    private val change = Grn.quiet("Cambiar lista de reproducción", onChangeList)
    private val update = Grn.quiet("Actualizar lista", onUpdate)
    /**
     * The last state rendered; render compares it with the incoming state before replacing it, so
     * it must start at the defaults.
     */
    private var state = ListLandingState()
    val vpnSlot: JPanel = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 0, 0))

    init {
        val brand = Grn.transparent(BorderLayout(10, 0)).apply {
            add(GrnMark(32), BorderLayout.WEST)
            add(Grn.heading("GRN Player", 20f), BorderLayout.CENTER)
            add(vpnSlot, BorderLayout.EAST)
        }
        listOf(
            Triple("live", "TV", GrnGlyph.TV),
            Triple("movie", "Películas", GrnGlyph.MOVIES),
            Triple("series", "Series", GrnGlyph.SERIES),
        ).forEach { (kind, label, glyph) ->
            sections[kind] = Grn.button(label, ButtonStyle.SECTION) { onSection(kind) }.apply {
                font = Grn.font(20f, true)
                // Storing the glyph on the button lets styleSection rebuild the icon at another
                // size later.
                putClientProperty("grn.glyph", glyph)
                accessibleContext.accessibleDescription = "Abrir $label de la lista seleccionada"
            }
        }
        val primary = Grn.transparent(ResponsiveRow(600, listOf(1f, 1f, 1f))).apply {
            sections.values.forEach(::add)
            // Restyle the section buttons whenever the row switches between its layouts.
            (layout as ResponsiveRow).onModeChange = { useIconAbove -> sections.values.forEach { styleSection(it, useIconAbove) } }
        }
        val feedback = Grn.vertical(arrayOf(loadingMark, status, progress, cancel, retry), 8)
        val secondary = Grn.transparent(ResponsiveRow(600, listOf(1f, 1f, 1f), 8)).apply {
            add(settings); add(change); add(update)
        }
        column.add(brand); column.add(listName); column.add(Grn.wrap("Elige qué quieres ver.", 16f))
        column.add(primary); column.add(feedback); column.add(secondary)
        add(column.scrolling(), BorderLayout.CENTER)
        // Applies the icon-beside-text style before the row reports any mode change.
        sections.values.forEach { styleSection(it, false) }
        Grn.arrowNavigation(this)
        // Rendering the default state disables the sections and shows the loading mark until the
        // first real state arrives.
        render(state)
    }

    private fun styleSection(button: JButton, useIconAbove: Boolean) {
        val glyph = button.getClientProperty("grn.glyph") as GrnGlyph
        // The color lambda checks isEnabled, choosing accent for enabled buttons and muted for
        // disabled ones.
        button.icon = GrnIcon(glyph, if (useIconAbove) 56 else 32) { if (button.isEnabled) Grn.accent else Grn.muted }
        button.iconTextGap = 16
        button.verticalTextPosition = if (useIconAbove) SwingConstants.BOTTOM else SwingConstants.CENTER
        button.horizontalTextPosition = if (useIconAbove) SwingConstants.CENTER else SwingConstants.TRAILING
        button.horizontalAlignment = if (useIconAbove) SwingConstants.CENTER else SwingConstants.LEADING
        // Clearing the preferred size first makes the next getter compute the natural width for
        // the new icon and text layout, not return the old fixed size; only the height is then
        // pinned, at 168 with the icon above or 80 beside.
        button.preferredSize = null
        button.preferredSize = Dimension(button.preferredSize.width, if (useIconAbove) 168 else 80)
    }

    fun render(next: ListLandingState) {
        // True only when a section button holds focus and the next state disables sections, so
        // focus must move before that button is disabled.
        val hadFocusedSection = sections.values.any { it.isFocusOwner && !next.sectionsEnabled }
        // Computed before state is replaced, because it compares the old and new states.
        val sectionsJustBecameAvailable = !state.sectionsEnabled && next.sectionsEnabled
        // Focus sits on a fallback control or is outside this screen.
        val focusOnFallback = settings.isFocusOwner || cancel.isFocusOwner || retry.isFocusOwner ||
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner.let {
                // A null focus owner, as when the window has no focus, counts as outside this
                // screen.
                it == null || !SwingUtilities.isDescendingFrom(it, this)
            }
        state = next
        listName.text = next.name
        val styled = next.listId?.let { ClientListStyles.icon(it) }
        listName.icon = styled
        // Keeps the previous gap when the list has no icon.
        listName.iconTextGap = if (styled != null) 10 else listName.iconTextGap
        sections.values.forEach { it.isEnabled = next.sectionsEnabled }
        update.isEnabled = next.canUpdate
        change.isEnabled = next.canChange
        cancel.isVisible = next.canCancel
        retry.isVisible = next.failed
        // Example: with initialized true, running false and failed false, the mark is hidden; a
        // failed state hides it even while uninitialized.
        loadingMark.isVisible = !next.failed && (!next.initialized || next.running)
        status.isVisible = next.message.isNotBlank()
        status.text = next.message
        progress.isVisible = next.running && next.progress.isNotBlank()
        progress.text = next.progress
        revalidate()
        repaint()
        // Fallback order is retry if failed, else cancel if cancellable, else settings; isShowing
        // skips focus requests while the screen is not displayed.
        if (hadFocusedSection && isShowing) when {
            next.failed -> retry.requestFocusInWindow()
            next.canCancel -> cancel.requestFocusInWindow()
            else -> settings.requestFocusInWindow()
        }
        // Example: if sections go from disabled to enabled while cancel has focus, focus jumps to
        // the TV button; if the user is on change or update, focus stays there.
        if (sectionsJustBecameAvailable && focusOnFallback && isShowing) sections["live"]?.requestFocusInWindow()
    }

    /**
     * An unknown kind is treated like a disabled section, and the fallback checks the visibility
     * of retry and cancel rather than the state flags.
     */
    fun focusSection(kind: String) {
        val target = sections[kind]
        when {
            target?.isEnabled == true -> target.requestFocusInWindow()
            retry.isVisible -> retry.requestFocusInWindow()
            cancel.isVisible -> cancel.requestFocusInWindow()
            else -> settings.requestFocusInWindow()
        }
    }
}
