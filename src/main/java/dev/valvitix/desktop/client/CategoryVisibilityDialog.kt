/*
 * Shows a modal dialog with three tabbed sections, and blocks until the user closes it. Each
 * section's categories come from the load callback the first time the section is shown. They are
 * wrapped in Item rows whose visible flag starts from the hidden map, and cached. Space, Enter or
 * a row click flips the selected row's flag in place. Only when Guardar sets saved does the code
 * rebuild a hidden map from the cache and pass it to save; the closures share section, cache and
 * saved.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.util.LinkedHashMap

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import java.awt.event.MouseAdapter

/**
 * Lets the user choose which Live, Movies and Series categories are shown on this device.
 *
 * Each section is loaded the first time it is opened and kept for the lifetime of the dialog.
 * Escape or "Cancelar" closes it without saving.
 */
internal object CategoryVisibilityDialog {
    /**
     * The hidden map goes from section key to hidden category names. Load gets a section key and a
     * callback that receives the categories, or null on failure. Because the dialog is
     * application-modal, setting it visible returns only after it is disposed.
     */
    fun show(
        owner: Window,
        hidden: Map<String, Set<String>>,
        load: (String, (List<LiveCategory>?) -> Unit) -> Unit,
        save: (Map<String, Set<String>>) -> Unit,
    ) {
        val dialog = JDialog(owner, "Categorías visibles", Dialog.ModalityType.APPLICATION_MODAL)
        val sections = linkedMapOf("live" to "TV", "movie" to "Películas", "series" to "Series")
        // The Item objects here are the same ones placed in the list model, so toggling a row
        // changes the cache entry that is read at save time.
        val cache = LinkedHashMap<String, MutableList<Item>>()
        val model = DefaultListModel<Item>()
        val status = Grn.wrap("Cargando categorías…", 14f)
        // Holds the tab on screen now, so a load that finishes for another tab does not replace
        // the list.
        var section = "live"

        val list = JList(model)
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.isOpaque = false
        list.fixedCellHeight = 48
        // Each paint builds a new check box whose checked state mirrors item.visible; the box
        // itself never receives clicks, which the mouse listener handles instead.
        list.cellRenderer = ListCellRenderer<Item> { view, item, _, sel, _ ->
            JCheckBox(LiveScreen.displayCategory(item.category.name), item.visible).apply {
                // This stops Swing from rendering a category name that begins with "<html>" as
                // markup; set before the font, whose change drops the markup view built for the
                // text.
                putClientProperty("html.disable", true)
                font = Grn.font(15f)
                foreground = Grn.text
                isOpaque = true
                // A selected row in the focused list gets the focused colour; a selected row in an
                // unfocused list gets the plain selected colour.
                background = when {
                    sel && view.isFocusOwner -> Grn.focusedSurface
                    sel -> Grn.selectedSurface
                    else -> Grn.surface
                }
                border = BorderFactory.createEmptyBorder(0, 14, 0, 14)
                icon = ClientCheckIcon()
                selectedIcon = ClientCheckIcon()
                iconTextGap = 12
                accessibleContext.accessibleName =
                    "${LiveScreen.displayCategory(item.category.name)}" +
                        (if (item.visible) ", visible" else ", oculta") +
                        (if (item.category.adult) ", protegida con PIN" else "")
            }
        }
        list.accessibleContext.accessibleName = "Categorías; Espacio o Enter cambia si se muestra"

        // Does nothing when no row is selected, for example in an empty section.
        fun toggle(list: JList<Item>) {
            val item = list.selectedValue ?: return
            item.visible = !item.visible
            list.repaint()
        }

        val spaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0)
        val enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)
        list.inputMap.put(spaceKey, "toggle-category")
        list.inputMap.put(enterKey, "toggle-category")
        list.actionMap.put("toggle-category", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) = toggle(list)
        })
        list.addMouseListener(object : MouseAdapter() {
            // Only a click on a row toggles it; the empty space below the last row does nothing.
            override fun mouseClicked(event: MouseEvent) {
                if (Grn.onItem(list, event)) toggle(list)
            }
        })

        val tabs = LinkedHashMap<String, JToggleButton>()

        // For an uncached section this shows the loading text and calls load; on success the
        // callback fills the cache and calls this again, which then takes the cached branch. If
        // the user opens Películas and switches to Series before it loads, the movie items are
        // still cached but the list is left alone. A failed load caches nothing, so the next visit
        // to that tab calls load again.
        fun showSection(kind: String) {
            section = kind
            for ((key, tab) in tabs) tab.isSelected = key == kind
            model.clear()
            val cached = cache[kind]
            if (cached == null) {
                status.text = "Cargando categorías…"
                status.isVisible = true
                load(kind) { categories ->
                    if (categories == null) {
                        if (section == kind) status.text = "No se pudieron cargar las categorías."
                        return@load
                    }
                    // For example, hidden["live"] = {"Deportes"} makes the Deportes row start
                    // unchecked and every other live row checked.
                    cache[kind] = categories.map {
                        val hiddenSection = hidden[kind].orEmpty()
                        Item(it, it.name !in hiddenSection)
                    }.toMutableList()
                    if (section == kind) showSection(kind)
                }
            } else {
                cached.forEach(model::addElement)
                // The status line stays visible only for an empty section; otherwise the first row
                // is selected so the keys act at once.
                status.isVisible = cached.isEmpty()
                status.text = if (cached.isEmpty()) "Esta sección no tiene categorías." else ""
                if (model.size() > 0) list.selectedIndex = 0
            }
        }

        // Tabs follow the insertion order of sections, so the three-column header reads TV,
        // Películas, Series.
        for ((kind, label) in sections) tabs[kind] = Grn.tab(label) { showSection(kind) }

        var saved = false
        val root = GrnBackdrop(GrnBackdrop.Style.SECTIONS)
        root.border = BorderFactory.createEmptyBorder(20, 24, 20, 24)

        val heading = Grn.heading("Categorías visibles", 22f)
        val subtitle = Grn.wrap("Oculta las categorías que no usas. Solo cambia lo que ves en este equipo y no desbloquea contenido protegido.", 14f)
        val header = Grn.transparent(GridLayout(1, 3, 8, 0))
        tabs.values.forEach(header::add)
        root.add(Grn.vertical(arrayOf(heading, subtitle, header), 10), BorderLayout.NORTH)

        val content = Grn.transparent(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 0, 12, 0)
            add(status, BorderLayout.NORTH)
            add(JScrollPane(list).apply {
                border = BorderFactory.createLineBorder(Grn.outline)
                viewport.background = Grn.surface
            }, BorderLayout.CENTER)
        }
        root.add(content, BorderLayout.CENTER)

        val bar = Grn.transparent(BorderLayout())
        // Acts only on the section on screen, and does nothing while that section is still
        // loading.
        bar.add(Grn.quiet("Mostrar todas") {
            cache[section]?.forEach { it.visible = true }
            list.repaint()
        }, BorderLayout.WEST)
        val buttons = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
            add(Grn.quiet("Cancelar") { dialog.dispose() })
            // The saved flag is read after dialog.isVisible returns, so Cancelar, Escape and the
            // window close button all leave it false.
            add(Grn.action("Guardar") { saved = true; dialog.dispose() })
        }
        bar.add(buttons, BorderLayout.EAST)
        root.add(bar, BorderLayout.SOUTH)

        // WHEN_IN_FOCUSED_WINDOW lets Escape work whichever component has focus.
        root.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
        dialog.contentPane = root
        ClientTheme.applyTheme(root)
        dialog.setSize(620, 640)
        dialog.setLocationRelativeTo(owner)
        showSection("live")
        // Queued so the focus request runs after the dialog is on screen, inside the event loop
        // that the modal call keeps running.
        SwingUtilities.invokeLater { list.requestFocusInWindow() }
        dialog.isVisible = true
        if (!saved) return

        // Sections never opened keep their previous hidden set; opened ones store
        // the names of the categories left unchecked.
        val result = sections.keys.associateWith { kind ->
            val items = cache[kind]
            // A section whose load failed is never cached either, so it keeps its old set; the
            // result always holds all three section keys.
            if (items == null) hidden[kind].orEmpty()
            else items.filter { !it.visible }.map { it.category.name }.toSet()
        }
        save(result)
    }

    /**
     * A category paired with its check state for this dialog session; only visible is mutable.
     */
    private class Item(val category: LiveCategory, var visible: Boolean)
}
