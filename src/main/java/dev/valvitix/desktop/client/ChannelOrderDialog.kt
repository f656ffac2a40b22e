/*
 * Runs a modal Swing dialog where the user reorders channel entries, optionally narrowed to one
 * category, and returns what the user decided. show keeps the full ordered list in `current`,
 * while the list model `order` holds only the visible rows that match the chosen category. Each
 * move, whether from an Alt shortcut or a side button, passes through the same `move` function,
 * which replaces `current` via ChannelOrdering.move and then rebuilds the model with `refill`.
 * Showing the dialog blocks until it is disposed, and then the captured `result` is returned.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * Diálogo para ordenar los canales de Directos: lista numerada filtrable por categoría, con botones
 * y atajos Alt+flechas/Inicio/Fin para mover el canal seleccionado.
 */
object ChannelOrderDialog {

    /** [Saved] trae las claves de todos los canales en el nuevo orden; [Reset] pide volver al orden de la lista. */
    sealed class Result {
        /**
         * The keys are taken from the whole `current` list, so they include hidden entries and
         * entries outside the selected category.
         */
        class Saved(val keys: List<String>) : Result()
        object Reset : Result()
    }

    /**
     * [entries] en orden de lista; [customized] habilita el restablecido. Bloquea hasta que se cierra
     * y devuelve el resultado, o null si se cancela o se guarda sin cambios.
     */
    fun show(owner: Window, entries: List<OrderEntry>, customized: Boolean): Result? {
        // Reassigned to each new list that a move returns. The `entries` argument is only the
        // starting point.
        var current = entries
        // Set only after a move returns a different list instance. A move followed by its reverse
        // still counts as a change.
        var dirty = false
        var result: Result? = null
        var category: String? = null // null = todas
        val allLabel = I18n.tr("Todas las categorías")

        // Non-blank groups of visible entries, deduplicated and kept in order of first appearance.
        // For example, groups A, B, A give [A, B].
        val groups = current.filter { it.visible && it.group.isNotBlank() }.map { it.group }.distinct()

        val dialog = JDialog(owner, "Orden de canales", Dialog.ModalityType.APPLICATION_MODAL)

        // --- contenido filtrado según la categoría elegida ---
        val order = DefaultListModel<OrderEntry>()
        val status = Grn.wrap("", 14f)

        // lateinit because `refill` and `move` read `lista` before it is assigned below. Neither
        // may run until that assignment, which is why the first `refill(null)` comes near the end.
        lateinit var lista: JList<OrderEntry>

        // This filter matches the predicate handed to ChannelOrdering.move, so moves act on
        // exactly the rows the user sees.
        fun visibleRows(): List<OrderEntry> =
            current.filter { it.visible && (category == null || it.group == category) }

        // Reloads the model from `current`. It selects the row whose key equals `keepKey`,
        // otherwise the first row, and selects nothing when the model is empty. If a category
        // switch hides the kept channel, row 0 is selected.
        fun refill(keepKey: String?) {
            order.clear()
            for (e in visibleRows()) order.addElement(e)
            val idx = (0 until order.size()).firstOrNull { order[it].key == keepKey }
                ?: if (order.size() > 0) 0 else -1
            if (idx >= 0) {
                lista.selectedIndex = idx
                lista.ensureIndexIsVisible(idx)
            }
            status.text = if (order.size() == 0) "No hay canales que ordenar en esta categoría." else
                "${order.size()} canales"
        }

        fun move(op: ChannelOrdering.Move) {
            // A move does nothing when no row is selected.
            val key = lista.selectedValue?.key ?: return
            val moved = ChannelOrdering.move(current, key, op) { e ->
                e.visible && (category == null || e.group == category)
            }
            // This is a reference comparison. When the same instance comes back, it is treated as
            // no change, so `dirty` and the model stay untouched.
            if (moved !== current) {
                current = moved
                dirty = true
                refill(key)
            }
        }

        lista = JList(order).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            fixedCellHeight = 44
            cellRenderer = ListCellRenderer { list, value, index, sel, focused ->
                JLabel("${index + 1}.  ${value.name}").apply {
                    font = Grn.font(15f)
                    foreground = Grn.text
                    isOpaque = true
                    background = when {
                        sel && list.isFocusOwner -> Grn.focusedSurface
                        sel -> Grn.selectedSurface
                        else -> Grn.surface
                    }
                    border = BorderFactory.createEmptyBorder(0, 14, 0, 14)
                    // This stops channel names that begin with <html> from being rendered as HTML.
                    putClientProperty("html.disable", true)
                    accessibleContext.accessibleName = "${value.name}, posición ${index + 1} de ${order.size()}"
                }
            }
            accessibleContext.accessibleName = "Canales; Alt+flechas mueve el canal seleccionado"
        }
        // Cada movimiento tiene atajo con Alt sobre la lista y botón en la columna derecha.
        val moves = listOf(
            Triple("Subir", ChannelOrdering.Move.UP, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK)),
            Triple("Bajar", ChannelOrdering.Move.DOWN, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK)),
            Triple("Al principio", ChannelOrdering.Move.FIRST, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.ALT_DOWN_MASK)),
            Triple("Al final", ChannelOrdering.Move.LAST, KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.ALT_DOWN_MASK)),
        )
        // Each movement's label forms its action key. `inputMap` is the when-focused map, so the
        // shortcuts work only while the list has focus.
        for ((etiqueta, op, stroke) in moves) {
            val actionKey = "order-$etiqueta"
            lista.inputMap.put(stroke, actionKey)
            lista.actionMap.put(actionKey, object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent) = move(op)
            })
        }

        // --- composición ---
        val fondo = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
        }

        val categoria = JComboBox((listOf(allLabel) + groups).toTypedArray()).apply {
            font = Grn.font(15f)
            maximumRowCount = 14
            accessibleContext.accessibleName = "Categoría"
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>, value: Any?, index: Int, sel: Boolean, hadFocus: Boolean,
                ): Component {
                    // Only the shown text changes here. `selectedItem` keeps the raw group string,
                    // and that string is compared against `group`.
                    val text = when (val v = value as? String) {
                        null -> null
                        allLabel -> v
                        else -> LiveScreen.displayCategory(v)
                    }
                    return super.getListCellRendererComponent(list, text, index, sel, hadFocus)
                        .also { (it as? JComponent)?.putClientProperty("html.disable", true) }
                }
            }
            addActionListener {
                // Choosing the all-categories label clears the filter by setting `category` to
                // null.
                category = (selectedItem as? String)?.takeIf { it != allLabel }
                // Keeps the selected channel across the filter change whenever that channel is
                // still visible.
                refill(lista.selectedValue?.key)
            }
        }
        fondo.add(Grn.vertical(
            Grn.heading("Orden de canales", 22f),
            Grn.wrap("Cambia el orden de Directos en esta lista. Solo afecta a este equipo; los canales nuevos aparecen al final.", 14f),
            categoria,
            gap = 10,
        ), BorderLayout.NORTH)

        val centro = Grn.transparent(BorderLayout(12, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 0, 12, 0)
            add(status, BorderLayout.NORTH)
            add(JScrollPane(lista).apply {
                border = BorderFactory.createLineBorder(Grn.outline)
                viewport.background = Grn.surface
            }, BorderLayout.CENTER)
            add(Grn.transparent(BorderLayout()).apply {
                add(Grn.transparent(GridLayout(0, 1, 0, 8)).apply {
                    for ((etiqueta, op, _) in moves) {
                        // Focus goes back to the list so that the Alt shortcuts keep working and
                        // the focused-selection colour returns.
                        add(Grn.quiet(etiqueta) { move(op); lista.requestFocusInWindow() })
                    }
                }, BorderLayout.NORTH)
            }, BorderLayout.EAST)
        }
        fondo.add(centro, BorderLayout.CENTER)

        val restablecer = Grn.quiet("Restablecer orden") {
            // `result` is set only after the user confirms, immediately before the dialog is
            // disposed.
            val confirm = JOptionPane.showConfirmDialog(
                dialog,
                "Se recuperará el orden de la lista para todos los canales de Directos.",
                "Restablecer orden",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
            )
            if (confirm == JOptionPane.OK_OPTION) {
                result = Result.Reset
                dialog.dispose()
            }
        }.apply { isEnabled = customized }

        fondo.add(Grn.transparent(BorderLayout()).apply {
            add(restablecer, BorderLayout.WEST)
            add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
                add(Grn.quiet("Cancelar") { dialog.dispose() })
                add(Grn.action("Guardar") {
                    // Without a move, `result` stays null, so saving returns the same value as
                    // cancelling.
                    if (dirty) result = Result.Saved(current.map { it.key })
                    dialog.dispose()
                })
            }, BorderLayout.EAST)
        }, BorderLayout.SOUTH)

        // Escape closes the dialog from any focused component in the window and leaves `result`
        // null.
        fondo.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )

        dialog.contentPane = fondo
        // The theme is applied after the whole component tree has been built.
        ClientTheme.applyTheme(fondo)
        dialog.setSize(720, 680)
        dialog.setLocationRelativeTo(owner)
        // Fills the model and selects the first row before the dialog appears.
        refill(null)
        // The focus request is queued because `isVisible = true` blocks. The modal event loop
        // dispatches the request once the dialog is showing.
        SwingUtilities.invokeLater { lista.requestFocusInWindow() }
        // For this application-modal dialog, this call returns only after some path calls
        // `dispose`.
        dialog.isVisible = true
        return result
    }
}
