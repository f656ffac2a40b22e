/*
 * Builds the movies/series catalog screen: a header, a toolbar of filter toggles with search and
 * category pickers, and a CardLayout that switches between a wrapping poster grid, a
 * continue-watching list and an episodes panel. User actions load no data themselves. They update
 * the screen's state (kind, filter, category, query) and call the constructor callbacks, and the
 * caller answers with showRows, showContinue, showEpisodes, clearRows or loadFailed. The hasMore
 * and loadingMore flags are shared by all three scroll panes, so a page request waits until one of
 * those calls re-arms paging. bookmark and restore save and reapply a scroll position, but only
 * while the catalog context still matches, and reset returns everything to the top level for a
 * kind.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JToggleButton
import javax.swing.JViewport
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

/**
 * Películas/Series catalog: a poster grid, a category picker, search,
 * favorites, continue watching and series → episodes drill-in. Load-more
 * hooks the scrollbar so large catalogs arrive in pages.
 */
internal class VodScreen(
    private val onBack: () -> Unit,
    onManage: () -> Unit,
    private val onFilter: (VodFilter) -> Unit,
    private val onCategory: (LiveCategory?) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onLoadMore: () -> Unit,
    private val onOpen: (CatalogRow) -> Unit,
    private val onContinue: (VodContinue) -> Unit,
    private val onEpisode: (CatalogRow) -> Unit,
    private val onEpisodesBack: () -> Unit,
    private val onFavorite: (CatalogRow) -> Unit,
    private val onUnlock: () -> Unit,
) : GrnBackdrop(GrnBackdrop.Style.CATALOG) {
    /** "movie" or "series" */
    var kind: String = "movie"
        private set
    /**
     * Changed only by selectFilter and reset. chooseCategory moves it from CONTINUE to ALL through
     * selectFilter without notifying.
     */
    var filter: VodFilter = VodFilter.ALL
        private set
    /**
     * Null means all categories. It is set only by chooseCategory and cleared by reset.
     */
    var category: LiveCategory? = null
        private set
    /**
     * A blank query is left out of the caption. It is set by openSearch and cleared by reset.
     */
    var query: String = ""
        private set
    /**
     * True from the first showEpisodes until hideEpisodes or reset. While it is true, selectFilter
     * leaves the card alone, matches fails and rowCount counts episodes.
     */
    var showingEpisodes: Boolean = false
        private set

    private val heading = Grn.heading("Películas", 26f)
    /**
     * LinkedHashMap keeps VodFilter.entries order, so the toolbar adds the toggles in declaration
     * order.
     */
    private val filterButtons = LinkedHashMap<VodFilter, JToggleButton>()
    /**
     * Assigned inside init rather than here because its icon lambda captures the button it belongs
     * to.
     */
    private val searchButton: JButton
    private val categoryButton = Grn.action("Categorías") { chooseCategory() }
    private val caption = Grn.label("Todos", 13f, Grn.muted)
    /**
     * Null means no category list has been supplied; chooseCategory then returns without opening a
     * dialog.
     */
    private var categories: List<LiveCategory>? = null

    private val gridModel = DefaultListModel<CatalogRow>()
    private val grid = JList(gridModel)
    private val continueModel = DefaultListModel<VodContinue>()
    private val continueList = JList(continueModel)
    private val episodeModel = DefaultListModel<CatalogRow>()
    private val episodeList = JList(episodeModel)
    private val episodesTitle = Grn.heading("", 22f)
    private val cards = Grn.transparent(CardLayout())
    private val status = Grn.wrap("", 14f)
    /**
     * Hidden until showLocked(true); reset hides it again.
     */
    private val unlock: JButton = Grn.action("Introducir PIN") { onUnlock() }.apply { isVisible = false }
    /**
     * The callback repaints only the grid and the continue list, the two lists whose renderers
     * call drawPoster; the episode list draws no posters.
     */
    private val posters = LogoCache(240) {
        grid.repaint()
        continueList.repaint()
    }

    /**
     * Set from the caller's last page; hideEpisodes, clearRows and reset set it to false so
     * scrolling stops requesting pages.
     */
    private var hasMore = false
    /**
     * Set by the scroll listener just before onLoadMore so further scroll events don't repeat the
     * request; each show call, loadFailed, clearRows and reset clear it.
     */
    private var loadingMore = false

    /** Holds the small persistent VPN affordance. */
    val vpnSlot: JPanel = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 0, 0))

    init {
        val back = Grn.button("", ButtonStyle.ICON) { onBack() }
        back.icon = GrnIcon(GrnGlyph.BACK, 22) { Grn.text }
        back.accessibleContext.accessibleName = "Volver"
        back.toolTipText = "Volver · Alt+←"

        val header = Grn.transparent(BorderLayout(12, 0)).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 12, 24)
            add(Grn.transparent(FlowLayout(FlowLayout.LEADING, 10, 0)).apply {
                add(back)
                add(GrnMark(32))
                add(heading)
            }, BorderLayout.WEST)
            add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
                add(vpnSlot)
                add(Grn.quiet("Gestionar lista", onManage))
            }, BorderLayout.EAST)
        }

        // Selection is kept by selectFilter rather than a ButtonGroup. Clicking an already
        // selected toggle unselects it, and the action listener immediately selects it again.
        for (type in VodFilter.entries) {
            val button = JToggleButton().also {
                it.putClientProperty(Grn.CUSTOM, true)
                it.setUI(GrnButtonUi(ButtonStyle.ICON))
                it.isFocusPainted = false
                it.isContentAreaFilled = false
                it.isOpaque = false
                it.isBorderPainted = false
            }
            // Resolved on every paint so the ALL glyph follows the current kind.
            val glyph = {
                when (type) {
                    VodFilter.ALL -> if (kind == "series") GrnGlyph.SERIES else GrnGlyph.MOVIES
                    VodFilter.FAVORITES -> GrnGlyph.STAR
                    VodFilter.CONTINUE -> GrnGlyph.HISTORY
                }
            }
            // A fresh GrnIcon is built on every paint, so both the glyph (for the current kind)
            // and the accent colour (selected or focused) stay current without rebuilding the
            // button.
            button.icon = object : Icon {
                override fun getIconWidth() = 24
                override fun getIconHeight() = 24
                override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
                    GrnIcon(glyph(), 24) {
                        if (button.isSelected || button.isFocusOwner) Grn.accent else Grn.text
                    }.paintIcon(button, g, x, y)
                }
            }
            button.accessibleContext.accessibleName = type.label
            button.toolTipText = type.label
            // notify = true so a user click reaches the caller through onFilter.
            button.addActionListener { selectFilter(type, notify = true) }
            // While the toggle has focus the caption shows its label; on focus loss updateCaption
            // restores the summary of the current state.
            button.addFocusListener(captionFocus(type.label))
            Grn.enterActivates(button)
            filterButtons[type] = button
        }
        searchButton = Grn.button("", ButtonStyle.ICON) { openSearch() }.also { button ->
            button.icon = GrnIcon(GrnGlyph.SEARCH, 24) {
                if (button.isFocusOwner) Grn.accent else Grn.text
            }
            button.accessibleContext.accessibleName = "Buscar"
            button.toolTipText = "Buscar · Ctrl+F"
            button.addFocusListener(captionFocus("Buscar"))
        }
        categoryButton.accessibleContext.accessibleDescription = "Elige una categoría"

        // The toolbar holds the filter toggles in map order, then search, then categories, then
        // the caption.
        val toolbar = Grn.transparent(FlowLayout(FlowLayout.LEADING, 12, 0)).apply {
            for (button in filterButtons.values) add(button)
            add(searchButton)
            add(categoryButton)
            add(caption)
        }

        // Posters first: the catalog is a visual picture wall. Reading order,
        // selection and keyboard stay owned by one accessible JList.
        grid.apply {
            isOpaque = false
            // HORIZONTAL_WRAP with visibleRowCount -1 makes the JList fill the available width
            // with cells and wrap onto as many rows as needed.
            layoutOrientation = JList.HORIZONTAL_WRAP
            visibleRowCount = -1
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = PosterRenderer()
            accessibleContext.accessibleName =
                "Catálogo; Enter para abrir, tecla Menú para opciones"
        }
        bindOpen(grid) { grid.selectedValue?.let(onOpen) }
        bindMenu(grid) { x, y ->
            grid.selectedValue?.let { showMenu(grid, it, x, y) }
        }
        // Each resize recomputes the fixed cell size, so the column count follows the viewport
        // width.
        grid.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) = sizeGrid()
        })

        continueList.apply {
            isOpaque = false
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = ContinueRenderer()
            // ContinueRenderer derives its poster from this height: 112 - 28 gives an 84-high,
            // 56-wide poster.
            fixedCellHeight = 112
            accessibleContext.accessibleName = "Continuar viendo; Enter para reanudar"
        }
        bindOpen(continueList) { continueList.selectedValue?.let(onContinue) }

        episodeList.apply {
            isOpaque = false
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = EpisodeRenderer()
            // EpisodeRenderer centres its single text line on this 64-pixel height.
            fixedCellHeight = 64
            accessibleContext.accessibleName = "Episodios; Enter para reproducir"
        }
        bindOpen(episodeList) { episodeList.selectedValue?.let(onEpisode) }
        bindMenu(episodeList) { x, y ->
            episodeList.selectedValue?.let { showMenu(episodeList, it, x, y) }
        }
        val episodesPanel = Grn.transparent(BorderLayout(0, 12)).apply {
            val head = Grn.transparent(BorderLayout(12, 0))
            head.add(Grn.quiet("Volver a Series") { onEpisodesBack() }.also {
                it.icon = GrnIcon(GrnGlyph.BACK, 18) { Grn.text }
                it.iconTextGap = 8
            }, BorderLayout.WEST)
            head.add(episodesTitle, BorderLayout.CENTER)
            add(head, BorderLayout.NORTH)
            add(scroll(episodeList), BorderLayout.CENTER)
        }
        // These card names must match the strings passed to CardLayout.show in reset,
        // selectFilter, showEpisodes and hideEpisodes.
        cards.add(scroll(grid), "grid")
        cards.add(scroll(continueList), "continue")
        cards.add(episodesPanel, "episodes")

        val body = Grn.transparent(BorderLayout(0, 14)).apply {
            border = BorderFactory.createEmptyBorder(0, 24, 20, 24)
            add(toolbar, BorderLayout.NORTH)
            add(cards, BorderLayout.CENTER)
            add(Grn.transparent(BorderLayout(12, 0)).also {
                it.add(status, BorderLayout.CENTER)
                it.add(unlock, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }

        add(header, BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
        // Registered in focused-window scope, so Ctrl+F opens search from any focused component in
        // the window.
        registerKeyboardAction(
            { openSearch() },
            KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK),
            JComponent.WHEN_IN_FOCUSED_WINDOW,
        )
    }

/** Catalog context, selected row and scroll anchor captured by [bookmark] and applied by [restore]. */
internal data class Bookmark(
    val kind: String, val filter: VodFilter, val category: LiveCategory?,
    val query: String, val selected: Long?, val anchor: Long?,
    val fallback: Int, val top: Int, val loaded: Int,
)

/** Captures the visible list's context, selected row and first visible row. */
fun bookmark(): Bookmark {
    /**
     * Only the grid or the continue list is captured; the episodes card has no bookmark, and
     * matches rejects one while episodes are shown.
     */
    val source = if (filter == VodFilter.CONTINUE) continueList else grid
    val anchor = source.firstVisibleIndex
    /**
     * Rows are identified by their index field rather than by list position, so a bookmark
     * survives a reload that reorders or re-pages the list. Continue items use their inner row's
     * index.
     */
    fun idAt(index: Int): Long? = if (filter == VodFilter.CONTINUE)
        continueModel.getElementAt(index)?.row?.index
    else gridModel.getElementAt(index)?.index
    /**
     * firstVisibleIndex is -1 when no cell is visible. The anchor id is then null, the fallback is
     * 0 and the offset is 0.
     */
    val topRow = anchor.takeIf { it >= 0 }
    /**
     * The offset is the first visible cell's top relative to the viewport top, so it is zero or
     * negative when that row is partly scrolled off. Example: cell y 600 and visible y 640 give
     * -40.
     */
    val offset = topRow?.let { (source.getCellBounds(it, it)?.y ?: 0) - source.visibleRect.y } ?: 0
    return Bookmark(kind, filter, category, query, source.selectedIndex.takeIf { it >= 0 }?.let(::idAt),
        topRow?.let(::idAt), anchor.coerceAtLeast(0), offset, source.model.size)
}
/**
 * Compares every piece of context that changes which rows the list holds; any difference makes a
 * stored position meaningless.
 */
fun matches(mark: Bookmark): Boolean =
    !showingEpisodes && kind == mark.kind && filter == mark.filter &&
        category == mark.category && query == mark.query
/**
 * Reapplies a bookmark only to the list it came from and only if the context still matches.
 */
fun restore(mark: Bookmark) {
    if (!matches(mark)) return
    fun idAt(index: Int) =
        if (filter == VodFilter.CONTINUE) continueModel[index].row.index else gridModel[index].index
    val source = if (filter == VodFilter.CONTINUE) continueList else grid
    if (source.model.size == 0) return
    // Looks the selected row up by id. A null id never equals a Long, so it falls to the fallback
    // index, which is clamped to the last row; for example, fallback 30 with 20 rows selects 19.
    val selected = (0 until source.model.size).firstOrNull {
        idAt(it) == mark.selected
    } ?: mark.fallback.coerceAtMost(source.model.size - 1)
    val anchor = (0 until source.model.size).firstOrNull {
        idAt(it) == mark.anchor
    } ?: mark.fallback.coerceAtMost(source.model.size - 1)
    // Selecting and focusing happen now; scrolling is deferred so it runs after the list has laid
    // out the rows it holds.
    source.selectedIndex = selected
    source.requestFocusInWindow()
    SwingUtilities.invokeLater {
        // The state is checked again because the screen may have changed or been hidden before the
        // deferred call runs.
        if (!matches(mark) || !source.isShowing) return@invokeLater
        val viewport = source.parent as? JViewport ?: return@invokeLater
        val bounds = source.getCellBounds(anchor, anchor)
        // Continuing the offset example: the anchor at y 900 with top -40 scrolls to 940, so the
        // same 40 pixels of that row stay hidden.
        val position = ((bounds?.y ?: 0) - mark.top)
            .coerceIn(0, (source.height - viewport.extentSize.height).coerceAtLeast(0))
        viewport.viewPosition = Point(0, position)
    }
}

/**
 * Every card's scroller is built here, so all three share the paging listener and the hasMore and
 * loadingMore flags.
 */
private fun scroll(view: JComponent) = JScrollPane(
    view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER,
).also { scroller ->
    scroller.putClientProperty(Grn.CUSTOM, true)
    scroller.isOpaque = false
    scroller.viewport.isOpaque = false
    scroller.border = BorderFactory.createEmptyBorder()
    // Each wheel or arrow step scrolls 32 pixels.
    scroller.verticalScrollBar.unitIncrement = 32
    // Infinite-feeling paging: fetch the next window well before the end.
    scroller.verticalScrollBar.addAdjustmentListener {
        val bar = scroller.verticalScrollBar
        // Fires when the visible bottom is within 400 pixels of the end. Example: maximum 3000 and
        // visible amount 600 trigger at value 2600 or above.
        if (hasMore && !loadingMore && bar.value + bar.visibleAmount >= bar.maximum - 400) {
            loadingMore = true
            onLoadMore()
        }
    }
}

/**
 * Enter is bound in the list's focused input map, so it opens the selection only while that list
 * owns focus.
 */
private fun bindOpen(list: JList<*>, run: () -> Unit) {
    list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open-item")
    list.actionMap.put("open-item", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) = run()
    })
    list.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            // Double-click selects the row under the pointer before running, so the callback reads
            // the clicked row. A click on an empty list or outside the rows does nothing.
            if (event.clickCount != 2 || !Grn.onItem(list, event)) return
            list.selectedIndex = list.locationToIndex(event.point)
            run()
        }
    })
}

/**
 * Opens the row menu from the mouse popup trigger, the context-menu key or Shift+F10.
 */
private fun bindMenu(list: JList<*>, show: (Int, Int) -> Unit) {
    list.addMouseListener(object : MouseAdapter() {
        // The popup trigger arrives on press on some platforms and on release on others, so both
        // events are checked.
        override fun mousePressed(event: MouseEvent) = maybe(event)
        override fun mouseReleased(event: MouseEvent) = maybe(event)
        private fun maybe(event: MouseEvent) {
            if (!event.isPopupTrigger) return
            // locationToIndex returns the closest cell, so a press in empty space past the last
            // card still selects that card; it returns -1 only for an empty list, in which case no
            // menu opens.
            list.selectedIndex = list.locationToIndex(event.point).takeIf { it >= 0 } ?: return
            show(event.x, event.y)
        }
    })
    list.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "item-menu")
    list.inputMap.put(
        KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK), "item-menu",
    )
    // The keyboard path places the menu 16 pixels in from the selected cell's left edge and 8
    // pixels above its bottom. It does nothing when no row is selected or the cell has no bounds.
    list.actionMap.put("item-menu", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) {
            val selected = list.selectedIndex.takeIf { it >= 0 } ?: return
            val bounds = list.getCellBounds(selected, selected) ?: return
            show(bounds.x + 16, bounds.y + bounds.height - 8)
        }
    })
}

/**
 * The first item's label follows row.favorite, and onFavorite decides what toggling means. The
 * second item sends episodes to onEpisode and sends everything else, series included, to onOpen.
 */
private fun showMenu(owner: JComponent, row: CatalogRow, x: Int, y: Int) {
    JPopupMenu().apply {
        add(JMenuItem(if (row.favorite) "Quitar de favoritos" else "Añadir a favoritos")
            .apply { addActionListener { onFavorite(row) } })
        add(JMenuItem(if (row.kind == "series") "Ver episodios" else "Reproducir")
            .apply { addActionListener { if (row.kind == "episode") onEpisode(row) else onOpen(row) } })
        // The theme is applied before show so the menu appears already styled.
        ClientTheme.applyTheme(this)
        show(owner, x, y)
    }
}

private fun captionFocus(label: String) = object : FocusAdapter() {
    override fun focusGained(event: FocusEvent) { caption.text = label }
    override fun focusLost(event: FocusEvent) = updateCaption()
}

/**
 * The caption joins the filter label, the category's display name and the quoted query with " · ",
 * leaving out absent parts. With no category and a blank query it shows just the filter label.
 */
private fun updateCaption() {
    caption.text = listOfNotNull(
        filter.label,
        category?.let { LiveScreen.displayCategory(it.name) },
        query.takeIf { it.isNotBlank() }?.let { "«$it»" },
    ).joinToString(" · ")
    // A chosen category's name is cut to one line of 220 pixels so the toolbar button keeps a
    // bounded width.
    categoryButton.text = category?.let {
        val fontMetrics = categoryButton.getFontMetrics(categoryButton.font)
        "Categorías · ${LiveScreen.wrapLines(fontMetrics, LiveScreen.displayCategory(it.name), 220, 1).first()}"
    } ?: "Categorías"
}

/** Back to the top level for the given kind. */
fun reset(kind: String) {
    // Clears the kind's state, all three models and the paging flags, and resets the toggles to
    // ALL, so no rows or paging from the previous kind remain.
    this.kind = kind
    heading.text = if (kind == "series") "Series" else "Películas"
    filter = VodFilter.ALL
    category = null
    query = ""
    categories = null
    showingEpisodes = false
    gridModel.clear(); continueModel.clear(); episodeModel.clear()
    hasMore = false; loadingMore = false
    for ((type, button) in filterButtons) {
        button.isSelected = type == VodFilter.ALL
        button.repaint()
    }
    (cards.layout as CardLayout).show(cards, "grid")
    showMessage("Cargando…")
    showLocked(false)
    updateCaption()
}

/**
 * notify = false lets chooseCategory drop CONTINUE without a separate onFilter call, since
 * onCategory follows.
 */
private fun selectFilter(type: VodFilter, notify: Boolean) {
    filter = type
    filterButtons.forEach { (value, button) -> button.isSelected = value == type }
    // While episodes are shown the card stays put; hideEpisodes later picks grid or continue from
    // the filter set here.
    if (!showingEpisodes) {
        (cards.layout as CardLayout).show(cards, if (type == VodFilter.CONTINUE) "continue" else "grid")
    }
    updateCaption()
    if (notify) onFilter(type)
}

fun setCategories(list: List<LiveCategory>?) {
    categories = list
    // The category button is enabled only while a list is available.
    categoryButton.isEnabled = list != null
}

private fun chooseCategory() {
    val items = categories ?: return
    val owner = SwingUtilities.getWindowAncestor(this)
    // APPLICATION_MODAL makes the isVisible = true call further down block until the dialog is
    // disposed.
    val dialog = JDialog(owner, "Categorías", Dialog.ModalityType.APPLICATION_MODAL)
    val model = DefaultListModel<LiveCategory?>().apply {
        // A null first entry stands for all categories and renders as the translated "Todas las
        // categorías".
        addElement(null)
        items.forEach { addElement(it) }
    }
    val picker = JList(model).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        background = Grn.surface; foreground = Grn.text
        selectionBackground = Grn.selectedSurface
        selectionForeground = Grn.accent
        fixedCellHeight = 44
        val base = DefaultListCellRenderer()
        cellRenderer = ListCellRenderer { list, value, index, selected, focused ->
            (base.getListCellRendererComponent(
                list,
                value?.let { LiveScreen.displayCategory(it.name) } ?: I18n.tr("Todas las categorías"),
                index, selected, focused,
            ) as JLabel).apply {
                // The html.disable client property makes the label show names beginning with an
                // HTML tag as plain text.
                putClientProperty("html.disable", true)
                // The entry equal to the current category is drawn bold.
                font = Grn.font(16f, value == category)
                border = BorderFactory.createEmptyBorder(0, 14, 0, 14)
                val adult = value?.adult == true
                icon = if (adult) GrnIcon(GrnGlyph.LOCK, 18) { Grn.muted } else null
                iconTextGap = 10
                accessibleContext.accessibleName = text + if (adult) ", protegida con PIN" else ""
            }
        }
    }
    // Preselects the current category, or the null entry at 0 when none is set.
    picker.selectedIndex = (0 until model.size).firstOrNull { model.get(it) == category } ?: 0
    picker.accessibleContext.accessibleName = "Categorías; Enter para elegir"
    // Enter, double-click and Elegir set this before disposing; Cancel, Escape and closing the
    // window leave it false.
    var accepted = false
    fun accept() { accepted = true; dialog.dispose() }
    picker.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose")
    picker.actionMap.put("choose", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) = accept()
    })
    picker.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            if (event.clickCount == 2) accept()
        }
    })
    val content = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
        border = BorderFactory.createEmptyBorder(18, 20, 18, 20)
        add(Grn.heading("Categorías", 22f), BorderLayout.NORTH)
        add(JScrollPane(picker).also { it.border = BorderFactory.createEmptyBorder(12, 0, 12, 0) }, BorderLayout.CENTER)
        add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
            add(Grn.quiet("Cancelar") { dialog.dispose() })
            add(Grn.action("Elegir") { accept() })
        }, BorderLayout.SOUTH)
    }
    // Escape closes the dialog without accepting.
    content.registerKeyboardAction(
        { dialog.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW,
    )
    dialog.contentPane = content
    ClientTheme.applyTheme(content)
    dialog.setSize(460, 560)
    dialog.setLocationRelativeTo(owner)
    // Queued before the blocking show, this runs inside the modal loop once the dialog is up, so
    // the focus and scroll requests reach a visible picker.
    SwingUtilities.invokeLater {
        picker.requestFocusInWindow(); picker.ensureIndexIsVisible(picker.selectedIndex)
    }
    dialog.isVisible = true
    // On cancel the state is unchanged and focus returns to the category button.
    if (!accepted) { categoryButton.requestFocusInWindow(); return }
    // coerceAtLeast(0) maps a missing selection (-1) to the null entry, that is, all categories.
    category = model.get(picker.selectedIndex.coerceAtLeast(0))
    // Continue watching has no category view, so choosing one moves to ALL without calling
    // onFilter; onCategory is the only callback the caller receives.
    if (filter == VodFilter.CONTINUE) selectFilter(VodFilter.ALL, notify = false)
    updateCaption()
    onCategory(category)
}

private fun openSearch() {
    val entered = Grn.askSearch(
        this, if (kind == "series") "Buscar series" else "Buscar películas", query,
    ) ?: run { searchButton.requestFocusInWindow(); return }
    query = entered
    updateCaption()
    onSearch(entered)
}

/**
 * append = false replaces the grid, append = true adds a page. Only a fresh replacement selects
 * row 0 when nothing is selected.
 */
fun showRows(rows: List<CatalogRow>, append: Boolean, more: Boolean) {
    if (!append) gridModel.clear()
    rows.forEach { gridModel.addElement(it) }
    hasMore = more
    loadingMore = false
    if (grid.selectedIndex < 0 && gridModel.size() > 0 && !append) grid.selectedIndex = 0
    // Recomputed here because the first rows may arrive after the grid already has its width.
    sizeGrid()
}

fun showContinue(rows: List<VodContinue>, append: Boolean, more: Boolean) {
    if (!append) continueModel.clear()
    rows.forEach { continueModel.addElement(it) }
    hasMore = more
    loadingMore = false
    // Unlike showRows there is no sizeGrid call, because continue cells have a fixed height and no
    // column math.
    if (continueList.selectedIndex < 0 && continueModel.size() > 0 && !append) continueList.selectedIndex = 0
}

fun showEpisodes(title: String, rows: List<CatalogRow>, append: Boolean, more: Boolean) {
    // The first call after entering episodes clears leftover episode rows even if append is true.
    if (!showingEpisodes) {
        showingEpisodes = true
        episodeModel.clear()
    }
    episodesTitle.text = title
    if (!append) episodeModel.clear()
    rows.forEach { episodeModel.addElement(it) }
    hasMore = more
    loadingMore = false
    (cards.layout as CardLayout).show(cards, "episodes")
    if (episodeList.selectedIndex < 0 && episodeModel.size() > 0)
        episodeList.selectedIndex = 0
}

fun hideEpisodes() {
    if (!showingEpisodes) return
    showingEpisodes = false
    episodeModel.clear()
    // With hasMore false, scrolling the grid or continue list requests nothing until the next show
    // call reports more.
    hasMore = false
    (cards.layout as CardLayout).show(cards, if (filter == VodFilter.CONTINUE) "continue" else "grid")
}

/**
 * Empties every list and stops paging but keeps filter, category and query, so a later load
 * applies to the same context.
 */
fun clearRows(message: String) {
    gridModel.clear(); continueModel.clear(); episodeModel.clear()
    hasMore = false; loadingMore = false
    episodesTitle.text = ""
    showMessage(message)
}

/**
 * Rows and hasMore are kept, so the next scroll event near the end can request the page again.
 */
fun loadFailed(message: String) { loadingMore = false; showMessage(message) }

/** Swaps in the given row wherever a grid or episode row has the same index. */
fun replaceRow(index: Long, row: CatalogRow) {
    // Every matching row is replaced, duplicates included; continue items are not checked.
    for (i in 0 until gridModel.size()) if (gridModel[i].index == index) gridModel[i] = row
    for (i in 0 until episodeModel.size()) if (episodeModel[i].index == index) episodeModel[i] = row
}

/**
 * Counts the list the user currently sees, following the same priority as the card switching.
 */
val rowCount: Int get() = when {
    showingEpisodes -> episodeModel.size()
    filter == VodFilter.CONTINUE -> continueModel.size()
    else -> gridModel.size()
}

fun showMessage(text: String) {
    status.text = text
    // A blank message hides the label; revalidate lets the layout reclaim or give back its space.
    status.isVisible = text.isNotBlank()
    revalidate()
}

fun showLocked(locked: Boolean) {
    unlock.isVisible = locked
    revalidate(); repaint()
}

/**
 * Focuses the visible list when it has rows; otherwise focus goes to the current filter's toggle.
 */
fun focusDefault() {
    when {
        showingEpisodes && episodeModel.size() > 0 -> episodeList.requestFocusInWindow()
        !showingEpisodes && filter == VodFilter.CONTINUE && continueModel.size() > 0 -> continueList.requestFocusInWindow()
        !showingEpisodes && gridModel.size() > 0 && filter != VodFilter.CONTINUE -> grid.requestFocusInWindow()
        else -> filterButtons[filter]?.requestFocusInWindow()
    }
}

/** Card width splits the viewport into two to eight whole columns; height fits
a 2:3 poster plus room for its caption. */
private fun sizeGrid() {
    // Prefers the parent's width (the viewport when scrolled) over the list's own width; nothing
    // is done before the component has a positive width.
    val width = (grid.parent?.width ?: grid.width)
    if (width <= 0) return
    // Example: width 1000 gives 5 columns of 200, imageH (200 − 24) × 3 / 2 = 264 and cellH 264 +
    // 24 + 64 = 352. Width 300 gives 1 column, which is clamped to 2 columns of 150.
    val columns = (width / 190).coerceIn(2, 8)
    val card = width / columns
    val imageH = (card - 24) * 3 / 2
    if (grid.fixedCellWidth != card) grid.fixedCellWidth = card
    val cellH = imageH + 24 + 64
    if (grid.fixedCellHeight != cellH) grid.fixedCellHeight = cellH
}

/** Draws the cached poster cropped to a rounded card, or a gradient
placeholder with the kind's glyph when no image is available. */
private fun drawPoster(
    graphics: java.awt.Graphics2D, row: CatalogRow,
    x: Int, y: Int, width: Int, height: Int, renderer: Component,
) {
    // The shared rounded shape, with 18-pixel corners, clips the image, fills the placeholder and
    // draws the outline.
    val shape = java.awt.geom.RoundRectangle2D.Float(
        x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), 18f, 18f,
    )
    val image = posters.get(row.icon)
    if (image != null) {
        val clip = graphics.clip
        graphics.clip(shape)
        // The larger scale makes the image cover the whole area. Example: a 300×300 image into
        // 168×252 scales by 0.84 to 252×252, drawn at x − 42, and the clip trims the sides.
        val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
        val w = (image.width * scale).toInt()
        val h = (image.height * scale).toInt()
        graphics.drawImage(image, x + (width - w) / 2, y + (height - h) / 2, w, h, null)
        // The previous clip is restored so the outline and any later text are not cut to the
        // poster shape.
        graphics.clip = clip
    } else {
        // The placeholder fades vertically from the shape's top edge to its bottom edge.
        graphics.paint = java.awt.GradientPaint(
            x.toFloat(), y.toFloat(), ClientTheme.tone(0xE2EEFA, 0x1B2A3E),
            x.toFloat(), (y + height).toFloat(), ClientTheme.tone(0xF9FBFE, 0x101A27),
        )
        graphics.fill(shape)
        val glyph = if (row.kind == "series" || row.kind == "episode") GrnGlyph.SERIES else GrnGlyph.MOVIES
        // The glyph is a third of the shorter side, centred; series and episodes share one glyph
        // and everything else uses the movie glyph.
        val size = minOf(width, height) / 3
        GrnIcon(glyph, size) { Grn.muted }
            .paintIcon(renderer, graphics, x + (width - size) / 2, y + (height - size) / 2)
    }
    graphics.color = Grn.outline
    graphics.stroke = BasicStroke(1f)
    graphics.draw(shape)
}

/**
 * One instance serves every cell. The list calls getListCellRendererComponent to store a row's
 * state and then paints the same panel, so the fields hold only the cell being drawn.
 */
private inner class PosterRenderer : JPanel(), ListCellRenderer<CatalogRow> {
    private var row: CatalogRow? = null
    private var focused = false
    private var selected = false

    init { isOpaque = false; putClientProperty(Grn.CUSTOM, true) }

    override fun getListCellRendererComponent(
        list: JList<out CatalogRow>, value: CatalogRow?, index: Int,
        isSelected: Boolean, cellFocused: Boolean,
    ): Component {
        row = value
        selected = isSelected
        // The focus ring requires both the selected flag and list focus; an unselected cell never
        // gets it, whatever cellFocused says.
        focused = isSelected && list.isFocusOwner
        // The spoken name adds "favorito" and, only when no category is chosen, the row's group.
        getAccessibleContext().accessibleName = value?.let {
            listOfNotNull(
                it.name,
                if (it.favorite) "favorito" else null,
                if (category == null && it.group.isNotBlank()) LiveScreen.displayCategory(it.group) else null,
            ).joinToString(", ")
        }
        return this
    }

    override fun paintComponent(g: Graphics) {
        val value = row ?: return
        // Drawing goes to a copy that is disposed in finally, so the font, stroke and clip changes
        // never leak to the list's Graphics.
        val graphics = g.create() as java.awt.Graphics2D
        try {
            Grn.paintQuality(graphics)
            // The card is inset 4 pixels on each side, leaving a gap between neighbouring cells.
            val card = java.awt.geom.RoundRectangle2D.Float(
                4f, 4f, (width - 8).toFloat(), (height - 8).toFloat(), 28f, 28f,
            )
            graphics.color = when {
                focused -> Grn.focusedSurface
                selected -> Grn.selectedSurface
                else -> Grn.surface
            }
            graphics.fill(card)
            // With the 200-pixel card from sizeGrid, the image is 168 wide and 252 high, spanning
            // y 14 to 266.
            val imageWidth = width - 32
            val imageHeight = imageWidth * 3 / 2
            drawPoster(graphics, value, 16, 14, imageWidth, imageHeight, this)
            // The text starts 8 pixels below the image, and the ascent is added so y becomes the
            // first baseline.
            var y = 14 + imageHeight + 8
            graphics.font = Grn.font(15f, true)
            graphics.color = Grn.text
            val titleMetrics = graphics.fontMetrics
            y += titleMetrics.ascent
            val title = (if (value.favorite) "★ " else "") + value.name
            // The title, with a star prefix for favourites, wraps to at most two lines, each
            // advancing one line height.
            for (line in LiveScreen.wrapLines(titleMetrics, title, imageWidth, 2)) {
                graphics.drawString(line, 16, y)
                y += titleMetrics.height
            }
            // The group line is drawn only when no category filter is active, mirroring the
            // accessible name.
            if (category == null && value.group.isNotBlank()) {
                graphics.font = Grn.font(12f)
                graphics.color = Grn.muted
                val groupMetrics = graphics.fontMetrics
                graphics.drawString(
                    LiveScreen.wrapLines(groupMetrics, LiveScreen.displayCategory(value.group), imageWidth, 1).first(),
                    16, y,
                )
            }
            // Focused cells get a 3-pixel accent border, selected but unfocused cells a 1-pixel
            // accent border, and the rest a 1-pixel outline.
            graphics.stroke = BasicStroke(if (focused) 3f else 1f)
            graphics.color = if (focused || selected) Grn.accent else Grn.outline
            graphics.draw(card)
        } finally { graphics.dispose() }
    }
}

/**
 * Lays out a poster on the left and two single-line texts to its right, the title and a translated
 * detail.
 */
private inner class ContinueRenderer : JPanel(), ListCellRenderer<VodContinue> {
    private var item: VodContinue? = null
    private var focused = false
    private var selected = false

    init { isOpaque = false; putClientProperty(Grn.CUSTOM, true) }

    override fun getListCellRendererComponent(
        list: JList<out VodContinue>, value: VodContinue?, index: Int,
        isSelected: Boolean, cellFocused: Boolean,
    ): Component {
        item = value
        selected = isSelected
        focused = isSelected && list.isFocusOwner
        getAccessibleContext().accessibleName = value?.let { "${it.row.name}, ${it.detail}" }
        return this
    }

    override fun paintComponent(g: Graphics) {
        val value = item ?: return
        val graphics = g.create() as java.awt.Graphics2D
        try {
            Grn.paintQuality(graphics)
            val card = java.awt.geom.RoundRectangle2D.Float(
                2f, 4f, (width - 4).toFloat(), (height - 8).toFloat(), 28f, 28f,
            )
            graphics.color = when {
                focused -> Grn.focusedSurface
                selected -> Grn.selectedSurface
                else -> Grn.surface
            }
            graphics.fill(card)
            // With the fixed 112-pixel height the poster is 84×56, so the text starts at x 86.
            val posterHeight = height - 28
            val posterWidth = posterHeight * 2 / 3
            drawPoster(graphics, value.row, 14, 14, posterWidth, posterHeight, this)
            val textX = 14 + posterWidth + 16
            graphics.font = Grn.font(17f, true)
            graphics.color = Grn.text
            val titleMetrics = graphics.fontMetrics
            // With height 112 the title baseline is 52 and the detail baseline 76; both are cut to
            // one line ending 20 pixels before the right edge.
            graphics.drawString(
                LiveScreen.wrapLines(titleMetrics, value.row.name, width - textX - 20, 1).first(),
                textX, height / 2 - 4,
            )
            graphics.font = Grn.font(14f)
            graphics.color = Grn.muted
            val detailMetrics = graphics.fontMetrics
            graphics.drawString(
                LiveScreen.wrapLines(detailMetrics, I18n.tr(value.detail), width - textX - 20, 1).first(),
                textX, height / 2 + 20,
            )
            graphics.stroke = BasicStroke(if (focused) 3f else 1f)
            graphics.color = if (focused || selected) Grn.accent else Grn.outline
            graphics.draw(card)
        } finally { graphics.dispose() }
    }
}

/**
 * Draws one text line per episode: an accent season/episode tag when episodeNumberLabel returns
 * one, then the name.
 */
private inner class EpisodeRenderer : JPanel(), ListCellRenderer<CatalogRow> {
    private var row: CatalogRow? = null
    private var focused = false
    private var selected = false

    init { isOpaque = false; putClientProperty(Grn.CUSTOM, true) }

    override fun getListCellRendererComponent(
        list: JList<out CatalogRow>, value: CatalogRow?, index: Int,
        isSelected: Boolean, cellFocused: Boolean,
    ): Component {
        row = value
        selected = isSelected
        focused = isSelected && list.isFocusOwner
        // Blank parts, such as a missing tag or a non-favourite, are filtered out so the spoken
        // name has no empty entries between commas.
        getAccessibleContext().accessibleName = value?.let {
            listOf(
                episodeNumberLabel(it.season, it.episode),
                it.name, if (it.favorite) "favorito" else "",
            ).filter(String::isNotBlank).joinToString(", ")
        }
        return this
    }

    override fun paintComponent(g: Graphics) {
        val value = row ?: return
        val graphics = g.create() as java.awt.Graphics2D
        try {
            Grn.paintQuality(graphics)
            val card = java.awt.geom.RoundRectangle2D.Float(
                2f, 3f, (width - 4).toFloat(), (height - 6).toFloat(), 24f, 24f,
            )
            graphics.color = when {
                focused -> Grn.focusedSurface
                selected -> Grn.selectedSurface
                else -> Grn.surface
            }
            graphics.fill(card)
            val tag = episodeNumberLabel(value.season, value.episode)
            var x = 20
            // Height / 2 + 6 (38 for the fixed 64) roughly centres the text vertically in the
            // card.
            val baseline = height / 2 + 6
            if (tag.isNotBlank()) {
                graphics.font = Grn.font(15f, true)
                graphics.color = Grn.accent
                graphics.drawString(tag, x, baseline)
                // The name starts 16 pixels past the tag; with no tag it starts at x 20.
                x += graphics.fontMetrics.stringWidth(tag) + 16
            }
            graphics.font = Grn.font(16f, true)
            graphics.color = Grn.text
            val metrics = graphics.fontMetrics
            graphics.drawString(
                LiveScreen.wrapLines(
                    metrics, (if (value.favorite) "★ " else "") + value.name, width - x - 20, 1,
                ).first(),
                x, baseline,
            )
            graphics.stroke = BasicStroke(if (focused) 3f else 1f)
            graphics.color = if (focused || selected) Grn.accent else Grn.outline
            graphics.draw(card)
        } finally { graphics.dispose() }
    }
}
}
