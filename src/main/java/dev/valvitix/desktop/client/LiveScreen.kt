/*
 * Builds the live-TV catalogue screen in Swing: a left rail with filter toggles, a search button
 * and a category list, and a main area with a guide header, a channel list whose rows carry a
 * programme strip, and a note with an unlock button. The screen fetches nothing itself. User
 * actions leave through the constructor callbacks, and the caller answers with showCategories,
 * showRows, setStrips, showMessage and showLocked. The renderers and updateDetail read the shared
 * state (filter, category, query, strips, the guide window and previewIndex) on every repaint.
 * showPreview and hidePreview move the channel scroll pane beside a 16:9 preview slot and back,
 * and the renderers draw a compact row while previewIndex is set.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.epg.Programme
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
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
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * All navigation and data requests go out through these callbacks, and the screen keeps only view
 * state. onPreviewStop and onPreviewExpand default to no-ops, so their buttons do nothing unless
 * the caller supplies them.
 */
internal class LiveScreen(
    private val onBack: () -> Unit,
    onManage: () -> Unit,
    private val onFilter: (LiveFilter) -> Unit,
    private val onCategory: (LiveCategory?) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onLoadMore: () -> Unit,
    internal val onPlay: (LiveRow) -> Unit,
    private val onFavorite: (LiveRow) -> Unit,
    private val onGuide: (LiveRow) -> Unit,
    private val onUnlock: () -> Unit,
    private val onGuideUpdate: () -> Unit,
    private val onPreviewStop: () -> Unit = {},
    private val onPreviewExpand: () -> Unit = {},
) : GrnBackdrop(GrnBackdrop.Style.CATALOG) {
    // Public and empty. It is placed first in the header's right-hand group so the caller can add
    // its own component there.
    val vpnSlot = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 0, 0))
    // Insertion order follows LiveFilter.entries, which fixes the left-to-right order of the
    // toggles in the icon row.
    private val filterButtons = LinkedHashMap<LiveFilter, JToggleButton>()
    private val searchButton: JButton
    private val caption: JLabel
    // After showCategories, index 0 holds null, which stands for "all categories" in both the
    // renderer and activateCategory.
    private val categories = DefaultListModel<LiveCategory>()
    private val categoryList: JList<LiveCategory>
    private val categoryStatus = Grn.wrap("Cargando categorías…", 14f)
    private val rows = DefaultListModel<LiveRow>()
    private val channels: JList<LiveRow>
    private val title = Grn.heading("Selecciona un canal", 24f)
    private val detail = Grn.wrap("", 14f)
    private val channelNote = Grn.wrap("", 14f)
    private val unlock = Grn.action("Introducir PIN") { onUnlock() }.apply { isVisible = false }
    private val guideAction = Grn.quiet("Actualizar guía") { onGuideUpdate() }.apply { isVisible = false }
    private val timeline = Timeline()
    // The cache's callback repaints the whole channel list, since the renderer asks the cache for
    // each row's logo on every paint.
    private val logos = LogoCache { channels.repaint() }
    // Keyed by epgId and replaced as a whole by setStrips. reset and clearRows empty it, after
    // which every row shows the no-guide message.
    private var strips = emptyMap<String, List<Programme>>()
    private var guideConfigured = false
    // windowStart and windowEnd bound the guide in epoch milliseconds. While windowEnd <=
    // windowStart, neither the rows nor the timeline draw programme blocks or time labels.
    private var windowStart = 0L
    private var windowEnd = 0L

    // Preview mode: the channel strip shares the main area with a 16:9 slot.
    val previewSlot = JPanel()
    // These four are assigned in init, before any public method can run. showPreview and
    // hidePreview move channelScroll and guideHeader in and out of main.
    private lateinit var main: JPanel
    private lateinit var channelScroll: JScrollPane
    private lateinit var guideHeader: JComponent
    private lateinit var previewPanel: JPanel
    private val previewTitle = Grn.heading("", 20f)
    private val previewProgramme = Grn.wrap("", 14f)
    private val previewStatus = Grn.wrap("", 14f, Grn.accent).apply { isVisible = false }
    // The icon colour is computed at paint time, so it follows the button's enabled state without
    // extra calls.
    private val stopPreview = Grn.action("Detener") { onPreviewStop() }.apply {
        icon = GrnIcon(GrnGlyph.STOP, 18) { if (isEnabled) Grn.text else Grn.muted }
        iconTextGap = 8
        accessibleContext.accessibleDescription = "Detiene la vista previa y vuelve a la guía"
    }
    private val expandPreview = Grn.action("Pantalla completa") { onPreviewExpand() }.apply {
        icon = GrnIcon(GrnGlyph.EXPAND, 18) { if (isEnabled) Grn.text else Grn.muted }
        iconTextGap = 8
        accessibleContext.accessibleDescription = "Abre el canal a pantalla completa sin volver a cargarlo"
    }

    /** Index of the row shown in the preview slot; null outside preview mode. */
    var previewIndex: Long? = null
        private set

    // Changed only through selectFilter. The setter is private so the caption and toggles cannot
    // drift from the value.
    var filter = LiveFilter.ALL
        private set
    var category: LiveCategory? = null
        private set
    // Set by openSearch, and cleared by reset and clearSearch. A non-blank query is shown in the
    // caption next to the filter label.
    var query = ""
        private set
    // hasMore comes from the last showRows call. loadingMore blocks further onLoadMore calls until
    // showRows, clearRows or reset clears it.
    private var hasMore = false
    private var loadingMore = false
    val rowCount: Int get() = rows.size()
    // Covers every loaded row, not only those scrolled into view. Rows with a blank epgId are
    // dropped and duplicate ids are kept.
    val visibleChannelIds: List<String>
        get() = (0 until rows.size()).map { rows[it].row.epgId }.filter { it.isNotBlank() }

    // caption, categoryList and channels are created first, because the listeners below and the
    // closing selectFilter call read them.
    init {
        previewSlot.background = Color.BLACK
        previewSlot.isOpaque = true
        previewSlot.putClientProperty(Grn.CUSTOM, true)
        caption = Grn.label("Todos", 13f, Grn.muted).apply { horizontalAlignment = SwingConstants.CENTER }
        categoryList = JList(categories)
        channels = JList(rows)

        val back = Grn.button("", ButtonStyle.ICON) { onBack() }.apply {
            icon = GrnIcon(GrnGlyph.BACK, 22) { Grn.text }
            accessibleContext.accessibleName = "Volver al inicio de la lista"
            toolTipText = "Volver · Alt+←"
        }
        val header = Grn.transparent(BorderLayout(12, 0)).apply { border = BorderFactory.createEmptyBorder(20, 24, 12, 24) }
        header.add(
            Grn.transparent(FlowLayout(FlowLayout.LEADING, 10, 0)).apply {
                add(back)
                add(GrnMark(32))
                add(Grn.heading("Directos", 26f))
            },
            BorderLayout.WEST,
        )
        header.add(
            Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
                add(vpnSlot)
                add(guideAction)
                add(Grn.quiet("Gestionar lista", onManage))
            },
            BorderLayout.EAST,
        )

        // One toggle per filter. The icon colour is re-evaluated on each paint from isSelected and
        // isFocusOwner, so selection and focus both show as the accent colour.
        for (value in LiveFilter.entries) {
            val toggle = JToggleButton().apply {
                putClientProperty(Grn.CUSTOM, true)
                ui = GrnButtonUi(ButtonStyle.ICON)
                isFocusPainted = false
                isContentAreaFilled = false
                isOpaque = false
                isBorderPainted = false
                icon = GrnIcon(value.glyph, 24) { if (isSelected || isFocusOwner) Grn.accent else Grn.text }
                accessibleContext.accessibleName = value.label
                toolTipText = value.label
                // notify is true here, so a click both updates the view and reports the filter
                // through onFilter.
                addActionListener { selectFilter(value, true) }
                // While a toggle has focus, the caption shows its label. On focus loss,
                // updateCaption restores the filter-and-query text.
                addFocusListener(captionFocus(value.label))
                Grn.enterActivates(this)
            }
            filterButtons[value] = toggle
        }
        searchButton = Grn.button("", ButtonStyle.ICON) { openSearch() }.apply {
            icon = GrnIcon(GrnGlyph.SEARCH, 24) { if (isFocusOwner) Grn.accent else Grn.text }
            accessibleContext.accessibleName = "Buscar"
            toolTipText = "Buscar · Ctrl+F"
            addFocusListener(captionFocus("Buscar"))
        }
        // With a non-zero row count, GridLayout ignores the column count, so the icon row stays a
        // single row whatever the number of filters.
        val iconRow = Grn.transparent(GridLayout(1, 4, 8, 0))
        filterButtons.values.forEach { iconRow.add(it) }
        iconRow.add(searchButton)

        categoryList.apply {
            isOpaque = false
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = CategoryRenderer()
            accessibleContext.accessibleName = "Categorías; Enter para elegir"
            // The category renderer wraps text to the list width, so a resize invalidates the list
            // to let the cell heights follow.
            addComponentListener(object : ComponentAdapter() {
                override fun componentResized(event: ComponentEvent) = invalidate()
            })
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    // getCellBounds returns null for an empty list, which ends the handler.
                    // Checking the union of all cells ignores clicks in the blank area below the
                    // last category.
                    val rectangle = getCellBounds(0, model.size - 1) ?: return
                    if (event.button == MouseEvent.BUTTON1 && rectangle.contains(event.point)) {
                        val index = locationToIndex(event.point)
                        requestFocusInWindow()
                        if (index in 0 until model.size) activateCategory(index, true)
                    }
                }
            })
            // Enter and Space activate the selected category with fromMouse false, which also
            // moves focus to the channel list.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "activate-category")
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "activate-category")
            actionMap.put("activate-category", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    if (selectedIndex in 0 until model.size) activateCategory(selectedIndex, false)
                }
            })
            // Right jumps from the categories to the channels. focusChannels falls back to the
            // current filter's toggle when there are no rows.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "to-channels")
            actionMap.put("to-channels", object : AbstractAction() { override fun actionPerformed(event: ActionEvent) = focusChannels() })
        }
        val categoryScroll = transparentScroll(categoryList)
        val rail = GrnCard(BorderLayout(0, 10), 14).apply {
            add(Grn.vertical(iconRow, caption, Grn.heading("Categorías", 20f), gap = 8), BorderLayout.NORTH)
            add(Grn.transparent(BorderLayout()).apply {
                add(categoryStatus, BorderLayout.NORTH)
                add(categoryScroll, BorderLayout.CENTER)
            }, BorderLayout.CENTER)
            preferredSize = Dimension(300, 0)
            minimumSize = Dimension(240, 0)
        }

        channels.apply {
            isOpaque = false
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer = ChannelRenderer()
            // The fixed height also drives the load-more threshold below, which sits three rows,
            // or 264 pixels, from the end.
            fixedCellHeight = 88
            accessibleContext.accessibleName = "Canales; Enter para reproducir, tecla Menú para opciones"
            // Waits for the selection to settle, so the title and programme text are rebuilt once
            // per change rather than during a drag.
            addListSelectionListener { if (!it.valueIsAdjusting) updateDetail() }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    // The menu always acts on the selected row. showChannelMenu shows nothing when
                    // no row is selected.
                    if (event.button == MouseEvent.BUTTON3) showChannelMenu(event.x, event.y)
                    else if (event.button == MouseEvent.BUTTON1 && event.clickCount == 2) {
                        // A double click below the last row plays nothing.
                        if (Grn.onItem(channels, event)) onPlay(rows[locationToIndex(event.point)])
                    }
                }
            })
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "play-channel")
            // Enter plays the selected row and does nothing when none is selected.
            actionMap.put("play-channel", object : AbstractAction() { override fun actionPerformed(event: ActionEvent) = selectedRow()?.let(onPlay) ?: Unit })
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0), "channel-menu")
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK), "channel-menu")
            actionMap.put("channel-menu", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    // The menu is anchored at the top-left of the selected cell. With no selection
                    // it falls back to (0, 0), but showChannelMenu then returns without showing
                    // anything.
                    val rectangle = selectedIndex.takeIf { it >= 0 }?.let { getCellBounds(it, it) }
                    showChannelMenu(rectangle?.x ?: 0, rectangle?.y ?: 0)
                }
            })
            // Left returns focus to the category list from anywhere in the channel list.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "to-categories")
            actionMap.put("to-categories", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    categoryList.requestFocusInWindow()
                }
            })
            // This binding takes the place of the list's own Right key handling. Outside preview
            // mode, Right does nothing.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "to-preview")
            actionMap.put("to-preview", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    if (previewIndex != null) stopPreview.requestFocusInWindow()
                }
            })
            addComponentListener(object : ComponentAdapter() {
                override fun componentResized(event: ComponentEvent) {
                    timeline.repaint()
                }
            })
        }
        val channelScroll = transparentScroll(channels)
        // Asks for the next page when the viewport's bottom comes within three rows of the end.
        // For example, with 100 rows (maximum 8800) and 600 pixels visible, it fires once the
        // value reaches 7936. Setting loadingMore first means further scroll events send no second
        // request until the page arrives.
        channelScroll.verticalScrollBar.addAdjustmentListener {
            val bar = channelScroll.verticalScrollBar
            if (hasMore && !loadingMore && bar.value + bar.visibleAmount >= bar.maximum - channels.fixedCellHeight * 3) {
                loadingMore = true
                onLoadMore()
            }
        }

        // guideHeader groups the detail text and the timeline, so preview mode can remove both in
        // one step.
        val detailPanel = Grn.vertical(title, detail, gap = 4)
        guideHeader = Grn.vertical(detailPanel, timeline, gap = 12)
        // The local val shadows the field. This assignment gives showPreview and hidePreview the
        // same pane that main holds.
        this.channelScroll = channelScroll

        main = Grn.transparent(BorderLayout(0, 10)).apply {
            add(guideHeader, BorderLayout.NORTH)
            add(channelScroll, BorderLayout.CENTER)
            add(Grn.transparent(BorderLayout(12, 0)).apply { add(channelNote, BorderLayout.CENTER); add(unlock, BorderLayout.EAST) }, BorderLayout.SOUTH)
        }

        // The slot is kept at 16:9 and centred.
        previewPanel = Grn.transparent(BorderLayout(0, 12)).apply {
            add(PreviewFrame(previewSlot), BorderLayout.CENTER)
            add(
                Grn.vertical(previewTitle, previewProgramme, previewStatus,
                    Grn.transparent(FlowLayout(FlowLayout.LEADING, 10, 0)).apply {
                        add(stopPreview); add(expandPreview)
                    }, gap = 6),
                BorderLayout.SOUTH,
            )
        }
        // Left and Right move between the preview actions; Left from the first one returns to the channels.
        arrayOf(stopPreview, expandPreview).forEach {
            // The bindings use the WHEN_FOCUSED map, so Left and Right move between the actions
            // only while one of these buttons has focus.
            it.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "preview-left")
            it.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "preview-right")
        }
        stopPreview.actionMap.put("preview-left", action { focusChannels() })
        stopPreview.actionMap.put("preview-right", action { expandPreview.requestFocusInWindow() })
        expandPreview.actionMap.put("preview-left", action { stopPreview.requestFocusInWindow() })
        // Right on the last action is bound to an empty action, so focus stays on the expand
        // button.
        expandPreview.actionMap.put("preview-right", action { })

        val body = Grn.transparent(BorderLayout(20, 0)).apply {
            border = BorderFactory.createEmptyBorder(0, 24, 20, 24)
            add(rail, BorderLayout.WEST)
            add(main, BorderLayout.CENTER)
        }
        add(header, BorderLayout.NORTH)
        add(body, BorderLayout.CENTER)
        // Ctrl+F opens the search dialog from anywhere in the window, not only when the search
        // button has focus.
        registerKeyboardAction({ openSearch() }, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), WHEN_IN_FOCUSED_WINDOW)
        // Sets the initial filter without calling onFilter, so building the screen sends no
        // request.
        selectFilter(LiveFilter.ALL, false)
    }

    // Builds a borderless, see-through scroll pane with vertical scrolling only. The unit
    // increment is 24 pixels per wheel or arrow step.
    private fun transparentScroll(view: JComponent) = JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER).apply {
        putClientProperty(Grn.CUSTOM, true)
        isOpaque = false
        viewport.isOpaque = false
        border = BorderFactory.createEmptyBorder()
        verticalScrollBar.unitIncrement = 24
    }
    private fun captionFocus(label: String) = object : FocusAdapter() {
        override fun focusGained(event: FocusEvent) = run { caption.text = label }
        override fun focusLost(event: FocusEvent) = updateCaption()
    }
    // For example, a filter label L with the query "news" gives "L · «news»". A blank query shows
    // the label alone.
    private fun updateCaption() { caption.text = if (query.isNotBlank()) "${filter.label} · «$query»" else filter.label }

    // hidePreview runs first so the channel scroll pane is back in main before the rows are
    // cleared. selectFilter is called with notify false, so resetting sends no filter request.
    fun reset() {
        hidePreview()
        query = ""
        category = null
        strips = emptyMap()
        guideConfigured = false
        rows.clear()
        hasMore = false
        loadingMore = false
        selectFilter(LiveFilter.ALL, false)
        categories.clear()
        categoryStatus.text = "Cargando categorías…"; categoryStatus.isVisible = true
        showMessage("Cargando canales…")
        showLocked(false)
        updateDetail()
    }
    // Exactly one toggle ends up selected, the one whose key equals value. The notify flag
    // separates user clicks from programmatic changes.
    private fun selectFilter(value: LiveFilter, notify: Boolean) {
        filter = value
        filterButtons.forEach { (key, toggle) -> toggle.isSelected = key == value }
        updateCaption()
        categoryList.repaint()
        if (notify) onFilter(value)
    }

    // A null list means loading failed. The list stays empty and shows the error text.
    fun showCategories(list: List<LiveCategory>?) {
        val focused = categoryList.isFocusOwner
        categories.clear()
        if (list == null) { categoryStatus.text = "No se pudieron cargar las categorías."; categoryStatus.isVisible = true; return }
        // The null "all categories" entry is added even when the list is empty. In that case the
        // rail shows one entry plus the no-categories text.
        categories.addElement(null)
        list.forEach(categories::addElement)
        categoryStatus.isVisible = list.isEmpty()
        categoryStatus.text = if (list.isEmpty()) "Esta lista no tiene categorías de TV." else ""
        // Restores the highlight to the active category. When the category is null or no longer
        // present, it falls back to index 0, the "all" entry.
        val active = (0 until categories.size).firstOrNull { categories[it] == category } ?: 0
        categoryList.selectedIndex = active
        // Takes focus back if the category list held it before the rebuild.
        if (focused) categoryList.requestFocusInWindow()
        revalidate()
        repaint()
    }
    // Entry 0 yields null, which means all categories. Choosing a category while the RECENT filter
    // is on switches silently to ALL, with no onFilter call, before onCategory runs. Only the
    // keyboard path moves focus to the channels, so a mouse click leaves focus on the category
    // list.
    internal fun activateCategory(index: Int, fromMouse: Boolean) {
        val next = categories[index]
        if (this.filter == LiveFilter.RECENT) selectFilter(LiveFilter.ALL, false)
        category = next
        categoryList.repaint()
        onCategory(next)
        if (!fromMouse) focusChannels()
    }
    // Clears only the local query and caption. Unlike openSearch, it does not call onSearch.
    fun clearSearch() { query = ""; updateCaption() }

    // On a replacing load, the selection is carried over by row index. For example, if the row
    // with index 42 was selected and sits at position 7 in the new page, position 7 becomes
    // selected. Appended pages keep the current selection untouched.
    fun showRows(rows: List<LiveRow>, append: Boolean, more: Boolean) {
        val keep = if (append) null else selectedRow()?.row?.index
        if (!append) this.rows.clear()
        rows.forEach(this.rows::addElement)
        hasMore = more
        loadingMore = false
        if (keep != null) {
            val found = (0 until this.rows.size).firstOrNull { this.rows[it].row.index == keep }
            if (found != null) channels.selectedIndex = found
        }
        // Only a fresh page falls back to selecting the first row. An appended page never changes
        // an empty selection.
        if (channels.selectedIndex < 0 && this.rows.size() > 0 && !append) channels.selectedIndex = 0
        updateDetail()
    }
    // Empties the list and resets the paging flags and the guide strips. A blank message hides the
    // note.
    fun clearRows(message: String = "") {
        rows.clear()
        hasMore = false
        loadingMore = false
        strips = emptyMap()
        showMessage(message)
        updateDetail()
        channels.repaint()
    }
    // Every position holding that index is replaced, and each keeps its recent flag. If no row
    // matches, only the detail text is refreshed.
    fun replaceRow(index: Long, row: CatalogRow) {
        for (position in 0 until rows.size()) {
            if (rows[position].row.index == index) rows[position] = LiveRow(row, rows[position].recent)
        }
        updateDetail()
    }
    // A blank text hides the note, so its space in the layout collapses.
    fun showMessage(text: String) { channelNote.text = text; channelNote.isVisible = text.isNotBlank(); revalidate() }
    fun showLocked(locked: Boolean) { unlock.isVisible = locked; revalidate(); repaint() }
    fun setGuideAvailable(canUpdate: Boolean) { guideAction.isVisible = canUpdate }
    fun setGuideBusy(busy: Boolean) { guideAction.isEnabled = !busy }

    // Rounds down to a multiple of 30 minutes since the epoch and spans three slots. For example,
    // 10:47:12 gives a window from 10:30:00 to 12:00:00, which matches the timeline's three
    // labels.
    fun guideWindow(now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val slot = 30 * 60_000L
        val start = now - Math.floorMod(now, slot)
        return start to start + 3 * slot
    }
    // The guide state is stored as it arrives and everything that reads it is repainted. The
    // window bounds come from the caller, typically from guideWindow.
    fun setStrips(map: Map<String, List<Programme>>, configured: Boolean, from: Long, to: Long) {
        strips = map
        guideConfigured = configured
        windowStart = from
        windowEnd = to
        timeline.repaint()
        channels.repaint()
        updateDetail()
    }
    // When there are no rows, focus goes to the current filter's toggle, so the keyboard user
    // still lands on a control.
    fun focusChannels() { if (rows.size() > 0) { if (channels.selectedIndex < 0) channels.selectedIndex = 0; channels.requestFocusInWindow() } else filterButtons[filter]?.requestFocusInWindow() }
    // Picks the channel list when it has rows, and the category list otherwise.
    fun focusDefault() { if (rows.size() > 0) focusChannels() else categoryList.requestFocusInWindow() }
    fun selectedRow(): LiveRow? = channels.selectedValue
    // Returns a copy of the model's contents, so later model changes do not alter the list the
    // caller holds.
    fun rows(): List<LiveRow> = (0 until rows.size()).map { rows[it] }

    /** True while a channel is shown in the preview slot. */
    val previewing: Boolean get() = previewIndex != null

    /** Switches the screen to preview mode. The strip keeps its rows and selection;
     *  the guide header is replaced by the preview panel. */
    fun showPreview(row: LiveRow) {
        // Only the first call moves components around. Calls made while already previewing just
        // update the title, programme and status.
        val wasPreview = previewIndex != null
        previewIndex = row.row.index
        previewTitle.text = row.row.name
        // Shows the current programme when the guide has one, and the cleaned-up category name
        // otherwise.
        previewProgramme.text = programmeSummary(row.row.epgId).ifBlank {
            displayCategory(row.row.group)
        }
        previewStatus.isVisible = false
        if (!wasPreview) {
            val hadFocus = channels.isFocusOwner
            main.remove(guideHeader)
            main.remove(channelScroll)
            // Fixes the strip's width in the WEST slot at 360 pixels. hidePreview clears this
            // value again.
            channelScroll.preferredSize = Dimension(360, 0)
            val body = Grn.transparent(BorderLayout(20, 0)).apply {
                add(channelScroll, BorderLayout.WEST)
                add(previewPanel, BorderLayout.CENTER)
            }
            main.add(body, BorderLayout.CENTER)
            // Moving the strip drops its focus; hand it back once the layout has settled.
            if (hadFocus) SwingUtilities.invokeLater { channels.requestFocusInWindow() }
        }
        channels.repaint()
        main.revalidate()
        main.repaint()
    }
    fun hidePreview() {
        // Returns at once when not previewing, so reset can call it unconditionally.
        if (previewIndex == null) return
        previewIndex = null
        // Read the focus owner before the strip is detached from its parent.
        val focusWasInPreview = stopPreview.isFocusOwner || expandPreview.isFocusOwner || channels.isFocusOwner
        (channelScroll.parent as? JComponent)?.let { body ->
            body.remove(channelScroll)
            main.remove(body)
        }
        // Clearing the fixed size lets the pane take its computed size again in the CENTER slot.
        channelScroll.preferredSize = null
        main.add(guideHeader, BorderLayout.NORTH)
        main.add(channelScroll, BorderLayout.CENTER)
        channels.repaint()
        main.revalidate()
        main.repaint()
        updateDetail()
        // Focus returns to the channels only if it was in the preview area or the strip. Otherwise
        // it stays where it was.
        if (focusWasInPreview) focusChannels()
    }
    // null or blank text hides the status line.
    fun previewMessage(text: String?) { previewStatus.text = text.orEmpty(); previewStatus.isVisible = !text.isNullOrBlank(); previewPanel.revalidate(); previewPanel.repaint() }

    /** The row currently open in preview, looked up among the loaded rows. */
    fun previewRow(): LiveRow? { val target = previewIndex ?: return null; return rows().firstOrNull { it.row.index == target } }

    /** Moves the preview and the selection to row together. */
    fun markPreview(row: LiveRow) {
        // Unlike showPreview, this never changes the layout. If the row is not among the loaded
        // rows, the selection stays unchanged.
        previewIndex = row.row.index; previewTitle.text = row.row.name
        previewProgramme.text = programmeSummary(row.row.epgId).ifBlank { displayCategory(row.row.group) }
        val found = (0 until rows.size()).firstOrNull { rows[it].row.index == row.row.index }
        if (found != null) { channels.selectedIndex = found; channels.ensureIndexIsVisible(found) }
        channels.repaint()
    }
    // Returns false when the request is certain to fail, for example when the preview panel is not
    // showing.
    fun focusPreviewAction(): Boolean = expandPreview.requestFocusInWindow()

    /** The programme airing now on epgId, taken from the cached guide strips. */
    fun programmeSummary(epgId: String): String {
        // A programme counts as current when start <= now < end. The end is exclusive, so at a
        // boundary the next programme is chosen. An empty result lets callers fall back with
        // ifBlank.
        val now = System.currentTimeMillis()
        val current = strips[epgId].orEmpty().firstOrNull { it.start <= now && it.end > now } ?: return ""
        return "Ahora · ${time(current.start)}–${time(current.end)} · ${current.title.ifBlank { "Sin título" }}"
    }

    // Wraps a lambda as a Swing Action for the action maps above.
    private fun action(run: () -> Unit) = object : AbstractAction() { override fun actionPerformed(event: ActionEvent?) = run() }
    // current is the programme covering now, and next is the first in list order that starts after
    // now. With both present, the text has an "Ahora" line and a "Después" line. With neither, it
    // shows the row's category.
    private fun updateDetail() {
        val selected = selectedRow(); title.text = selected?.row?.name ?: "Selecciona un canal"
        val now = System.currentTimeMillis(); val programmes = selected?.row?.epgId?.let { strips[it] }.orEmpty()
        val current = programmes.firstOrNull { it.start <= now && it.end > now }; val next = programmes.firstOrNull { it.start > now }
        detail.text = when {
            selected == null -> ""
            current != null -> "Ahora · ${time(current.start)}–${time(current.end)} · ${current.title.ifBlank { "Sin título" }}" +
                if (next != null) "\nDespués · ${time(next.start)} · ${next.title.ifBlank { "Sin título" }}" else ""
            next != null -> "Después · ${time(next.start)} · ${next.title.ifBlank { "Sin título" }}"
            else -> displayCategory(selected.row.group)
        }
        revalidate()
        repaint()
    }
    // Builds a new popup each time, so the favourite label reflects the row's current state. A
    // null selection returns Unit and shows nothing.
    internal fun showChannelMenu(x: Int, y: Int) = selectedRow()?.let { row -> JPopupMenu().apply {
        add(JMenuItem(if (row.row.favorite) "Quitar de favoritos" else "Añadir a favoritos").apply { addActionListener { onFavorite(row) } })
        add(JMenuItem("Guía EPG").apply { addActionListener { onGuide(row) } })
        add(JMenuItem("Vista previa / Pantalla completa").apply { addActionListener { onPlay(row) } })
        // The theme is applied before show, so the popup appears already styled.
        ClientTheme.applyTheme(this); show(channels, x, y)
    } } ?: Unit

    // The dialog is application-modal, so setting isVisible blocks until the dialog is disposed.
    // result is null after Cancel or Escape, "" after "Quitar filtros", and the trimmed field text
    // after Buscar.
    private fun openSearch() {
        val owner = SwingUtilities.getWindowAncestor(this); val dialog = JDialog(owner, "Buscar canales", Dialog.ModalityType.APPLICATION_MODAL)
        val field = Grn.field().apply { text = query; accessibleContext.accessibleName = "Buscar por nombre o categoría" }
        var result: String? = null
        val search = Grn.action("Buscar") { result = field.text.trim(); dialog.dispose() }
        // Offered only when a search is active, since clearing an empty query would change
        // nothing.
        val clear = Grn.quiet("Quitar filtros") { result = ""; dialog.dispose() }.apply { isVisible = query.isNotBlank() }
        val cancel = Grn.quiet("Cancelar") { dialog.dispose() }
        val content = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
            add(Grn.vertical(
                Grn.heading("Buscar canales", 22f),
                Grn.label("Nombre o categoría", 14f, Grn.muted),
                field,
                Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply { add(clear); add(cancel); add(search) },
                gap = 10,
            ))
        }
        dialog.contentPane = content
        // Enter in the field behaves like clicking Buscar.
        field.addActionListener { search.doClick() }
        content.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        // The dialog is at least 520 pixels wide. Focus is requested later because the modal
        // setVisible call below has not yet shown the field.
        ClientTheme.applyTheme(content); dialog.pack(); dialog.setSize(maxOf(dialog.width, 520), dialog.height); dialog.setLocationRelativeTo(owner); SwingUtilities.invokeLater { field.requestFocusInWindow() }
        dialog.isVisible = true
        val value = result
        // On cancel, nothing changes and no search is sent. Focus goes back to the search button.
        if (value == null) { searchButton.requestFocusInWindow(); return }
        query = value
        // A non-blank search leaves the RECENT filter for ALL without calling onFilter. Only
        // onSearch is reported.
        if (filter == LiveFilter.RECENT && value.isNotBlank()) selectFilter(LiveFilter.ALL, false)
        updateCaption()
        onSearch(value)
    }

    /** Width of the name column in a channel row; the programme strip takes the rest. */
    private fun nameWidth(width: Int) = (width * 0.34).toInt().coerceIn(220, 360)
    // For example, a favourite that is being previewed and airing "News" reads "Name, favorito, en
    // vista previa, ahora News".
    private fun channelAccessibleName(value: LiveRow): String {
        val now = System.currentTimeMillis()
        val current = strips[value.row.epgId].orEmpty().firstOrNull { it.start <= now && it.end > now }
        return listOfNotNull(value.row.name, "favorito".takeIf { value.row.favorite },
            "en vista previa".takeIf { value.row.index == previewIndex },
            current?.let { "ahora ${it.title}" }).joinToString(", ")
    }
    // One instance paints every cell. The getter stores the cell's state in fields, and
    // paintComponent reads them back.
    private inner class CategoryRenderer : javax.swing.JPanel(), ListCellRenderer<LiveCategory> {
        private var value: LiveCategory? = null; private var active = false; private var focused = false
        private var lines: List<String> = emptyList()
        init { putClientProperty(Grn.CUSTOM, true); isOpaque = false }
        override fun getListCellRendererComponent(list: JList<out LiveCategory>, item: LiveCategory?, index: Int, selected: Boolean, cellFocus: Boolean): Component {
            // active marks the screen's chosen category, not the list selection. The focus ring
            // needs both the selection and list focus.
            value = item; active = item == category; focused = selected && list.isFocusOwner
            val text = item?.let { displayCategory(it.name) } ?: I18n.tr("Todas las categorías")
            val metrics = getFontMetrics(Grn.font(16f, active))
            // Leaves 56 pixels for padding and the lock icon, with at least 80 for text, and wraps
            // to at most two lines. The height is the larger of 52 and the line count times the
            // line height plus 24.
            lines = wrapLines(metrics, text, (list.width - 56).coerceAtLeast(80), 2)
            preferredSize = Dimension(list.width.coerceAtLeast(120), maxOf(52, lines.size * metrics.height + 24))
            getAccessibleContext().accessibleName = text + (if (item?.adult == true) ", protegida con PIN" else "") + if (active) ", seleccionada" else ""
            return this
        }
        override fun paintComponent(g: Graphics) {
            val graphics = g.create() as Graphics2D
            try {
                Grn.paintQuality(graphics)
                val card = RoundRectangle2D.Float(1f, 2f, width - 2f, height - 4f, 16f, 16f)
                if (active) { graphics.color = Grn.selectedSurface; graphics.fill(card) }
                if (focused) {
                    if (!active) { graphics.color = Grn.focusedSurface; graphics.fill(card) }
                    graphics.color = Grn.accent; graphics.stroke = BasicStroke(3f)
                    graphics.draw(RoundRectangle2D.Float(2.5f, 3.5f, width - 5f, height - 7f, 16f, 16f))
                }
                if (active) {
                    graphics.color = Grn.accent
                    graphics.fillRoundRect(2, 8, 4, height - 16, 4, 4)
                }
                var x = 18
                // Protected categories get a lock icon, and their text moves 26 pixels right to
                // make room.
                if (value?.adult == true) { GrnIcon(GrnGlyph.LOCK, 18) { if (active) Grn.accent else Grn.muted }.paintIcon(this, graphics, x, (height - 18) / 2); x += 26 }
                graphics.font = Grn.font(16f, active)
                graphics.color = if (active) Grn.accent else Grn.text
                val metrics = graphics.fontMetrics
                // Centres the block of wrapped lines vertically, then steps down one line height
                // per line.
                var y = (height - lines.size * metrics.height) / 2 + metrics.ascent
                lines.forEach { graphics.drawString(it, x, y); y += metrics.height }
            } finally { graphics.dispose() }
        }
    }
    // Like CategoryRenderer, one instance stores the cell's state in fields for the paint that
    // follows.
    private inner class ChannelRenderer : javax.swing.JPanel(), ListCellRenderer<LiveRow> {
        private var row: LiveRow? = null
        private var selected = false
        private var focused = false

        init { putClientProperty(Grn.CUSTOM, true); isOpaque = false }

        override fun getListCellRendererComponent(list: JList<out LiveRow>, value: LiveRow?, index: Int, isSelected: Boolean, cellFocus: Boolean): Component {
            row = value; selected = isSelected; focused = isSelected && list.isFocusOwner
            getAccessibleContext().accessibleName = value?.let(::channelAccessibleName)
            return this
        }
        override fun paintComponent(g: Graphics) {
            // A null row paints nothing.
            val row = row ?: return
            val graphics = g.create() as Graphics2D
            try {
                Grn.paintQuality(graphics)
                val card = RoundRectangle2D.Float(2f, 3f, width - 4f, height - 6f, 28f, 28f)
                graphics.color = when {
                    focused -> Grn.focusedSurface
                    selected -> Grn.selectedSurface
                    else -> Grn.surface
                }
                graphics.fill(card)
                graphics.stroke = BasicStroke(if (focused) 3f else 1f)
                graphics.color = if (focused || selected) Grn.accent else Grn.outline
                graphics.draw(card)

                // Round channel logo, or the name's initial when there is no logo.
                val logo = logos.get(row.row.icon)
                val circle = Ellipse2D.Float(16f, (height - 48) / 2f, 48f, 48f)
                graphics.color = Grn.background
                graphics.fill(circle)
                if (logo != null) {
                    val oldClip = graphics.clip
                    graphics.clip(circle)
                    // Scales to fit a 48-pixel box and keeps the aspect ratio. For example, a
                    // 96×48 logo scales by 0.5 to 48×24 and is centred inside the clipped circle.
                    val scale = minOf(48.0 / logo.width, 48.0 / logo.height)
                    val w = (logo.width * scale).toInt(); val h = (logo.height * scale).toInt()
                    graphics.drawImage(logo, 16 + (48 - w) / 2, (height - h) / 2, w, h, null)
                    graphics.clip = oldClip
                } else {
                    graphics.color = Grn.accent; graphics.font = Grn.font(20f, true)
                    // x = 40 is the circle's centre (16 + 24). A blank name shows "?".
                    val initial = row.row.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                    val metrics = graphics.fontMetrics
                    graphics.drawString(initial, 40 - metrics.stringWidth(initial) / 2,
                        height / 2 + (metrics.ascent - metrics.descent) / 2)
                }
                graphics.color = Grn.outline; graphics.stroke = BasicStroke(1f); graphics.draw(circle)

                val compactStrip = previewIndex != null
                // In preview mode the name may use almost the full width. Otherwise it is limited
                // to the name column, and the guide strip starts where that column ends.
                val textLimit = if (compactStrip) width - 44 else nameWidth(width)
                graphics.font = Grn.font(17f, true); graphics.color = Grn.text
                val metrics = graphics.fontMetrics
                // Text starts at x = 76, past the logo. Subtracting 84 leaves an 8-pixel margin,
                // so a 272-pixel column gives 188 pixels for the name.
                val lines = wrapLines(
                    metrics,
                    (if (row.row.favorite) "★ " else "") + row.row.name,
                    textLimit - 84,
                    2,
                )
                val lineHeight = graphics.fontMetrics.height
                var y = height / 2 - lineHeight * lines.size / 2 + graphics.fontMetrics.ascent
                lines.forEach { graphics.drawString(it, 76, y); y += lineHeight }

                if (compactStrip) {
                    // In preview mode the strip is too narrow for the programme bar;
                    // the previewed channel gets a play mark instead.
                    if (row.row.index == previewIndex) GrnIcon(GrnGlyph.PLAY, 20) { Grn.accent }
                        .paintIcon(this, graphics, width - 36, (height - 20) / 2)
                    // The early return inside try still runs the finally block, which disposes the
                    // graphics copy.
                    return
                }

                val guide = RoundRectangle2D.Float(textLimit.toFloat(), 8f, (width - textLimit - 10).toFloat(), (height - 16).toFloat(), 18f, 18f)
                graphics.color = ClientTheme.tone(0xE8EFF7, 0x141D29); graphics.fill(guide); graphics.color = Grn.outline; graphics.draw(guide)
                val programmes = strips[row.row.epgId].orEmpty(); graphics.font = Grn.font(14f)
                // The window check also prevents dividing by a zero or negative span.
                if (programmes.isNotEmpty() && windowEnd > windowStart) {
                    val span = (windowEnd - windowStart).toDouble(); val now = System.currentTimeMillis()
                    for (programme in programmes) {
                        // Each programme is clamped to the window and mapped onto the strip's
                        // inner width. For example, with a 10:30–12:00 window and a 400-pixel
                        // inner width, a 10:00–11:00 programme runs from offset 0 to about 133.
                        val from = guide.x + 4 + ((maxOf(programme.start, windowStart) - windowStart) / span * (guide.width - 8)).toFloat()
                        val to = guide.x + 4 + ((minOf(programme.end, windowEnd) - windowStart) / span * (guide.width - 8)).toFloat()
                        // Blocks narrower than 4 pixels are skipped. This also drops programmes
                        // wholly outside the window, whose mapped width comes out zero or
                        // negative.
                        if (to - from < 4f) continue
                        val block = RoundRectangle2D.Float(from + 1, guide.y + 4, to - from - 2, guide.height - 8, 14f, 14f)
                        val live = programme.start <= now && programme.end > now
                        graphics.color = if (live) ClientTheme.tone(0xCFDFF0, 0x2A3A50) else ClientTheme.tone(0xFFFFFF, 0x1B2533)
                        graphics.fill(block); graphics.color = if (live) Grn.accent else Grn.outline; graphics.draw(block)
                        // Clipping to the block cuts long titles at its edge. The old clip is
                        // restored after each block.
                        val oldClip = graphics.clip; graphics.clip(block); graphics.color = Grn.text
                        graphics.drawString(programme.title.ifBlank { "Sin título" }, block.x.toInt() + 10, height / 2 - 2)
                        graphics.color = Grn.muted; graphics.font = Grn.font(12f)
                        graphics.drawString("${time(programme.start)}–${time(programme.end)}", block.x.toInt() + 10, height / 2 + 16)
                        graphics.font = Grn.font(14f); graphics.clip = oldClip
                    }
                } else {
                    graphics.color = Grn.muted
                    // Tells apart a list with no guide set up from a channel with no saved
                    // programmes.
                    val message = I18n.tr(if (!guideConfigured) "Sin guía para esta lista." else "Sin programación guardada para este canal.")
                    val text = wrapLines(graphics.fontMetrics, message, guide.width.toInt() - 32, 1).firstOrNull().orEmpty()
                    graphics.drawString(text, guide.x.toInt() + 16, height / 2 + (graphics.fontMetrics.ascent - graphics.fontMetrics.descent) / 2)
                }
            } finally { graphics.dispose() }
        }
    }
    // Draws a "Canales" label, then three half-hour labels placed using the same nameWidth rule as
    // the rows, computed from the timeline's own width.
    private inner class Timeline : JComponent() {
        init { preferredSize = Dimension(0, 24); isFocusable = false; putClientProperty(Grn.CUSTOM, true) }
        override fun paintComponent(g: Graphics) {
            val graphics = g.create() as Graphics2D
            try {
                Grn.paintQuality(graphics); graphics.font = Grn.font(14f); graphics.color = Grn.muted
                val metrics = graphics.fontMetrics
                val baseline = (height + metrics.ascent - metrics.descent) / 2
                graphics.drawString(I18n.tr("Canales"), 24, baseline)
                if (windowEnd <= windowStart) return
                val guideX = nameWidth(width) + 4; val guideWidth = width - guideX - 16
                // Labels go at thirds of the guide width. With a window starting at 10:30, they
                // read 10:30, 11:00 and 11:30.
                for (step in 0 until 3) graphics.drawString(time(windowStart + step * 30 * 60_000L), guideX + guideWidth * step / 3 + 8, baseline)
            } finally { graphics.dispose() }
        }
    }
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so every format call locks this shared instance. It
         * formats in the JVM's default time zone.
         */
        private val clock = SimpleDateFormat("HH:mm")
        fun time(millis: Long) = synchronized(clock) { clock.format(Date(millis)) }

        /** Normalises a provider category name: a leading bracketed or piped tag becomes
         *  "tag · rest", remaining pipes become separators and runs of spaces collapse. */
        fun displayCategory(name: String): String {
            // For example, "[ES] Noticias | Deportes" becomes "ES · Noticias · Deportes". A name
            // that is blank after trimming is returned unchanged.
            val trimmed = name.trim()
            // The tag is 1 to 16 characters with no pipe, "]" or ")". Opener and closer need not
            // match, so "(ES) X" and "|ES| X" are both accepted. Text must follow the closer.
            val bracketed = Regex("^[|\\[(]\\s*([^|\\])]{1,16}?)\\s*[|\\])]\\s*(.+)$").find(trimmed)
            val normalised = bracketed?.let { "${it.groupValues[1].trim()} · ${it.groupValues[2].trim()}" } ?: trimmed
            // Inner pipes become " · " separators, and runs of two or more whitespace characters
            // become a single space.
            return normalised.replace(Regex("\\s*\\|\\s*"), " · ")
                .replace(Regex("\\s{2,}"), " ").ifBlank { name }
        }

        /** Greedy word wrap to width with at most maxLines lines; overflow is cut with an ellipsis. */
        fun wrapLines(metrics: FontMetrics, text: String, width: Int, maxLines: Int): List<String> {
            // A zero or negative width returns the text unwrapped on a single line.
            if (width <= 0) return listOf(text)
            val words = text.split(' ').filter { it.isNotEmpty() }
            val lines = mutableListOf<String>(); var current = ""
            for (word in words) {
                val candidate = if (current.isEmpty()) word else "$current $word"
                // A word wider than the limit still starts a line on its own. The ellipsis pass
                // below then shortens it.
                if (metrics.stringWidth(candidate) <= width || current.isEmpty()) current = candidate
                else { lines += current; current = word }
            }
            if (current.isNotEmpty()) lines += current
            // Text that fits is returned as is. Blank text has no words and gives an empty list.
            if (lines.size <= maxLines && lines.all { metrics.stringWidth(it) <= width }) return lines
            // When there are more lines than maxLines, the last kept line gets "…". The loop then
            // drops the previous ellipsis and one character per pass, for example "abcdef…"
            // becomes "abcd…", until it fits or one character remains.
            val kept = lines.take(maxLines).toMutableList(); var last = if (lines.size > maxLines) "${kept.last()}…" else kept.last()
            while (metrics.stringWidth(last) > width && last.length > 1) last = "${last.dropLast(2)}…"
            kept[kept.lastIndex] = last; return kept
        }
    }

    /** Holds the preview slot at 16:9, centred horizontally at the top of the available space. */
    private class PreviewFrame(private val slot: JComponent) : JPanel(null) {
        /**
         * Uses a null layout, so doLayout alone positions the slot.
         */
        init { isOpaque = false; putClientProperty(Grn.CUSTOM, true); add(slot) }
        override fun doLayout() {
            // For example, a 800×600 frame gives an 800×450 slot at the top. A 800×300 frame gives
            // 533×299, centred at x = 133.
            val slotWidth = minOf(width, height * 16 / 9)
            val slotHeight = slotWidth * 9 / 16
            slot.setBounds((width - slotWidth) / 2, 0, slotWidth, slotHeight)
        }
        /**
         * Reports a 16:9 preferred size of 480×270 whatever the slot holds.
         */
        override fun getPreferredSize() = Dimension(480, 270)
    }
}
