/*
 * Shows the saved lists as cards, next to a collapsible panel with the device ID and key. Callers
 * push a ListsHomeState into render, which sets what is visible and enabled. render rebuilds the
 * cards only when a list's id, name or format changes, or when the style revision changes. Button
 * clicks go back to the caller through the constructor lambdas. Showing the key takes several
 * checks in order: the window must have focus, protectWindow must succeed, and readKey must return
 * a non-blank key. hideKey then releases the window. It runs on a timer, on focus loss, when the
 * screen stops showing, or in removeNotify.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.HierarchyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

/** Pantalla principal con las listas guardadas y los datos del dispositivo. */
internal class ListsHomeScreen(
    private val onOpen: (String) -> Unit,
    private val onManage: (String) -> Unit,
    private val onAdd: () -> Unit,
    onSettings: () -> Unit,
    onRetry: () -> Unit,
    private val loadDeviceId: ((String?) -> Unit) -> Unit,
    private val readKey: () -> String?,
    private val protectWindow: (Window) -> Boolean,
    private val releaseWindow: (Window) -> Unit,
    private val onUpgrade: () -> Unit
) : GrnBackdrop(GrnBackdrop.Style.HOME) {

    private val column = ScreenColumn(1_280)
    private val settings = Grn.quiet("Ajustes", onSettings).also {
        it.icon = GrnIcon(GrnGlyph.GEAR, 20) {
            // The icon colour lambda uses the text colour when the button has focus or hover, and
            // the muted colour otherwise.
            when { it.isFocusOwner || it.model.isRollover -> Grn.text; else -> Grn.muted }
        }
        it.iconTextGap = 8
        it.accessibleContext.accessibleDescription = "Opciones y gestión de datos"
    }
    // Acciones del lado derecho de la cabecera, junto al botón de ajustes.
    private val headerActions = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply { add(settings) }
    /**
     * Stays hidden until render receives a non-blank notice.
     */
    private val notice = Grn.wrap("", 14f, Grn.muted).apply { isVisible = false }
    // Oculto hasta la primera llamada a showSync.
    private val syncStatus = Grn.label("", 13f, Grn.muted).apply { isVisible = false }
    /**
     * Holds one GridBag cell that fills both directions with full weight, so the library column
     * takes all the space its row gives it.
     */
    private val library = Grn.transparent(GridBagLayout())
    private val cards = Grn.transparent(FlowLayout()).apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val loading = Grn.label("Cargando…", 15f, Grn.muted)
    private val failure = Grn.vertical(
        Grn.wrap("No se ha podido acceder a tu lista.", 15f, Grn.muted),
        Grn.action("Reintentar", onRetry)
    ).apply { isVisible = false }
    private val addAnother = Grn.quiet("Añadir una lista", onAdd)
    private val edition = Grn.wrap("", 13f, Grn.muted)
    private val upgrade = Grn.quiet("Ampliar edición en valvitix.com") { onUpgrade() }.apply {
        horizontalAlignment = SwingConstants.LEADING
        accessibleContext.accessibleDescription =
            "Abre la web para comprar la licencia anual o permanente"
        isVisible = false
    }
    /**
     * Maps list id to its open button, in card order. rebuildCards fills it, and render and the
     * focus helpers read it.
     */
    private val openButtons = linkedMapOf<String, JButton>()

    private val manageButtons = linkedMapOf<String, JButton>()
    /**
     * Set only by emptyCard and cleared on every rebuild, so it is non-null only while the
     * empty-library card exists.
     */
    private var emptyAdd: JButton? = null
    /**
     * The (id, name, format) of each list last drawn. render compares against it, so changes in
     * other record fields do not rebuild the cards.
     */
    private var renderedLists: List<Triple<String, String, SavedListFormat>>? = null

    /** Estilos por lista; distinto número fuerza el refresco de iconos. */
    private var renderedStyles = -1L
    /**
     * The last state passed to render. rebuildCards reads lists and selectedId from it, so render
     * assigns it before any rebuild.
     */
    private var state = ListsHomeState()

    // Diagnóstico y recuperación locales, ocultos hasta que el usuario los pida.
    private val deviceDetails: JPanel
    private val deviceToggle: JButton
    private val deviceId = Grn.label("Cargando…", 14f).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 14) }
    private val copyId = Grn.quiet("Copiar ID de la aplicación") { copyDeviceId() }.apply { isEnabled = false }

    /** `null` si el lookup del dispositivo falló: así se puede reintentar, no se cachea un error. */
    private var loadedId: String? = null
    /**
     * Receives a check that reports whether the enclosing window currently has focus.
     */
    private val keyValue = InlineSecretKey { SwingUtilities.getWindowAncestor(this)?.isFocused == true }
    private val keyNote = Grn.wrap("Mantén tu clave en privado.", 13f, Grn.muted)
    private val keyToggle = Grn.quiet("Mostrar clave") { toggleKey() }.apply {
        accessibleContext.accessibleDescription =
            "Muestra la clave aquí y oculta la ventana de las capturas mientras tanto"
    }
    /**
     * One-shot auto-hide that fires 20 seconds after the latest reveal. toggleKey restarts it on
     * each reveal.
     */
    private val keyTimer = Timer(20_000) { hideKey(); keyNote.text = "Mantén tu clave en privado." }
        .apply { isRepeats = false }
    /**
     * Hides the key as soon as the window loses focus. It is attached in addNotify and detached in
     * removeNotify.
     */
    private val keyFocusLoss = object : WindowAdapter() {
        override fun windowLostFocus(event: WindowEvent) {
            hideKey(); keyNote.text = "Mantén tu clave en privado."
        }
    }

    init {
        Grn.arrowNavigation(this)
        val brand = Grn.transparent(BorderLayout(10, 0)).apply {
            add(GrnMark(32), BorderLayout.WEST)
            add(Grn.heading("GRN Player", 26f), BorderLayout.CENTER)
            add(headerActions, BorderLayout.EAST)
            accessibleContext.accessibleName = "GRN Player"
        }
        // Hidden at start and only shown through toggleDevice. The device ID is not fetched until
        // then.
        deviceDetails = Grn.vertical(
            Grn.label("ID de la aplicación", 12f, Grn.muted),
            deviceId, copyId,
            Grn.label("Key del dispositivo", 12f, Grn.muted),
            keyValue, keyToggle, keyNote,
            gap = 6
        ).apply { isVisible = false }
        deviceToggle = Grn.quiet("Tu dispositivo") { toggleDevice() }.apply {
            horizontalAlignment = SwingConstants.LEADING
            icon = GrnIcon(GrnGlyph.INFO, 18) {
                when { isFocusOwner || model.isRollover -> Grn.text; else -> Grn.muted }
            }
            iconTextGap = 10
            accessibleContext.accessibleDescription = "Opciones cerradas"
        }
        val device = GrnCard(BorderLayout(0, 8), 8).apply {
            add(deviceToggle, BorderLayout.NORTH)
            add(deviceDetails, BorderLayout.CENTER)
        }
        // Every library state sits in this one column. render picks which parts are visible
        // instead of swapping components.
        val libraryColumn = Grn.vertical(cards, loading, failure, addAnother, edition, upgrade, gap = 12)
        library.add(
            libraryColumn,
            GridBagConstraints().apply {
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
            }
        )
        // Dos columnas cuando hay ancho de sobra: lista y dispositivo no
        // compiten por la misma altura.
        val dashboard = Grn.transparent(ResponsiveRow(760, listOf(2.6f, 1f))).apply {
            add(library)
            add(Grn.transparent(BorderLayout()).apply { add(device, BorderLayout.NORTH) })
        }
        column.add(brand)
        column.add(notice)
        column.add(Grn.label("Listas", 16f, Grn.muted, true).apply {
            accessibleContext.accessibleName = "Listas"
        })
        column.add(syncStatus)
        column.add(dashboard)
        add(column.scrolling(), BorderLayout.CENTER)
        // Applies the empty default state so loading, failure and edition start out visible or
        // hidden as they should.
        render(state)
        // Hides the key whenever the screen stops showing, for example when a parent is hidden,
        // and not only when it is removed.
        addHierarchyListener { if (it.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L && !isShowing) hideKey() }
    }

    /**
     * Focus is read before anything changes, because rebuildCards removes the buttons that may
     * hold it.
     */
    fun render(next: ListsHomeState) {
        val focus = focusedTarget()
        state = next
        val lists = next.lists
        // The loading label shows only while lists are unknown and no failure is reported. A
        // failure always replaces it.
        loading.isVisible = lists == null && !next.failed
        failure.isVisible = next.failed
        notice.isVisible = !next.notice.isNullOrBlank(); notice.text = next.notice.orEmpty()

        // Renaming a list changes its triple, so the cards are rebuilt. Receiving the same lists
        // again keeps the existing buttons and their focus.
        val signature = lists?.map { Triple(it.id, it.name, it.format) }
        val listsChanged = signature != renderedLists
        val stylesChanged = ClientListStyles.revision != renderedStyles
        if (listsChanged || stylesChanged) {
            if (listsChanged && lists != null) {
                // Purga solo cuando cambian las listas, no por un cambio de estilo.
                ClientListStyles.prune(lists.map { it.id }.toSet())
            }
            renderedLists = signature
            renderedStyles = ClientListStyles.revision
            // When lists are null, the cards are cleared. No empty card is added, because
            // rebuildCards checks state.lists.
            rebuildCards(lists ?: emptyList())
        }
        val hasLists = lists?.isNotEmpty() == true
        // Shown only beside existing lists. With no lists, the empty card's own add button takes
        // its place.
        addAnother.isVisible = hasLists && next.canAdd
        edition.isVisible = lists != null
        upgrade.isVisible = lists != null && next.limit != null
        // For example, a limit of 3 gives "hasta 3 listas". A null limit gives the paid text and
        // keeps upgrade hidden.
        edition.text = next.limit?.let { "Versión gratuita: hasta $it listas, sin límite de contenido." }
            ?: "Versión de pago: listas sin límite."
        val canMutate = lists != null && !next.busy
        addAnother.isEnabled = canMutate
        emptyAdd?.isEnabled = canMutate
        // While busy, only the list being opened keeps its open button enabled. With openingId
        // "a", only button "a" stays clickable.
        openButtons.forEach { (id, button) -> button.isEnabled = canMutate || next.openingId == id }
        manageButtons.values.forEach { it.isEnabled = canMutate }
        revalidate(); repaint()
        // The captured id and side are applied to the new buttons. focusList does nothing if that
        // list no longer exists.
        focus?.let { (id, manage) ->
            // Devuelve el foco al mismo botón solo si la pantalla se muestra.
            if (isShowing) focusList(id, manage)
        }
    }

    private fun rebuildCards(lists: List<SavedListRecord>) {
        openButtons.clear(); manageButtons.clear()
        emptyAdd = null
        cards.removeAll()
        // The empty card appears only after lists have loaded, never while state.lists is still
        // null.
        if (lists.isEmpty() && state.lists != null) addCard(emptyCard())
        // Se adelanta la lista activa a la primera posición.
        val ordered = lists.sortedBy { if (it.id == state.selectedId) 0 else 1 }
        ordered.forEach { record ->
            val open = Grn.primary("Abrir") { onOpen(record.id) }.apply {
                accessibleContext.accessibleName = "Abrir ${record.name}"
            }
            val manage = Grn.quiet("Gestionar") { onManage(record.id) }.apply {
                accessibleContext.accessibleName = "Gestionar ${record.name}"
            }
            openButtons[record.id] = open; manageButtons[record.id] = manage
            val actions = Grn.transparent(ResponsiveRow(420, listOf(1.3f, 1f), 8)).apply {
                add(open); add(manage)
            }
            val card = GrnCard(BorderLayout(), 12).apply {
                add(
                    Grn.vertical(
                        Grn.heading(record.name, 22f).apply {
                            // El icono elegido para la lista aparece junto a su nombre.
                            ClientListStyles.icon(record.id)?.let {
                                icon = it
                                iconTextGap = 10
                            }
                        },
                        Grn.label(protocolLabel(record.format), 15f, Grn.muted),
                        actions,
                        gap = 8
                    )
                )
            }
            addCard(card)
        }
        // Hidden when no card was added, which happens while loading or after a failure.
        cards.isVisible = cards.componentCount > 0
        // Applies the theme to the newly created components, which do not yet have it.
        ClientTheme.applyTheme(cards)
    }

    /**
     * Has a side effect: it stores its add button in emptyAdd so that render and focusPrimary can
     * reach it.
     */
    private fun emptyCard() = GrnCard(BorderLayout(), 12).apply {
        add(
            Grn.vertical(
                JLabel(GrnIcon(GrnGlyph.LISTS, 24)).apply { border = BorderFactory.createEmptyBorder(9, 9, 9, 9) }.let { icon ->
                    GrnCard(BorderLayout(), 0).apply { add(icon); maximumSize = Dimension(42, 42); preferredSize = Dimension(42, 42) }
                },
                Grn.heading("Tu biblioteca empieza aquí", 24f),
                Grn.wrap("Añade tu lista para acceder a tus canales, películas y series.", 15f),
                Grn.primary("Añadir una lista", onAdd).also { emptyAdd = it },
                gap = 8
            )
        )
    }

    /** Separa las tarjetas con un hueco fijo y las alinea a la izquierda. */
    private fun addCard(card: JComponent) {
        // The strut goes only between cards, never above the first one.
        if (cards.componentCount > 0) cards.add(Box.createVerticalStrut(12))
        card.alignmentX = 0f
        cards.add(card)
    }

    /**
     * Returns the list id and whether the manage button (true) or the open button (false) holds
     * focus. Open buttons are checked first.
     */
    private fun focusedTarget(): Pair<String, Boolean>? =
        openButtons.entries.firstOrNull { it.value.isFocusOwner }?.let { it.key to false }
            ?: manageButtons.entries.firstOrNull { it.value.isFocusOwner }?.let { it.key to true }

    /**
     * Returns false when there is no button for the id, or when it is hidden or disabled.
     * Otherwise it returns what requestFocusInWindow returns.
     */
    fun focusList(id: String, manage: Boolean = false): Boolean = (if (manage) manageButtons[id] else openButtons[id])?.let {
        if (it.isShowing && it.isEnabled) it.requestFocusInWindow() else false
    } ?: false

    fun focusPrimary() {
        // Tries targets in this order: the selected list's open button, then the first open
        // button, the empty-card button, and a visible addAnother. Settings is used when the
        // target is missing, disabled or not showing.
        val target = state.selectedId?.let(openButtons::get) ?: openButtons.values.firstOrNull() ?: emptyAdd ?: addAnother.takeIf(JButton::isVisible)
        (target?.takeIf { it.isEnabled && it.isShowing } ?: settings).requestFocusInWindow()
    }

    private fun toggleDevice() {
        deviceDetails.isVisible = !deviceDetails.isVisible
        deviceToggle.accessibleContext.accessibleDescription =
            if (deviceDetails.isVisible) "Opciones abiertas" else "Opciones cerradas"
        // El identificador puede llegar desde otro hilo; se aplica en el EDT.
        if (deviceDetails.isVisible && loadedId == null) loadDeviceId { id ->
            SwingUtilities.invokeLater {
                loadedId = id
                deviceId.text = id ?: "No se ha podido cargar la identificación del dispositivo."
                copyId.isEnabled = id != null
            }
        }
        revalidate(); repaint()
    }

    private fun copyDeviceId() {
        // Does nothing until an ID has loaded.
        val id = loadedId ?: return
        try {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(id), null)
            copyId.text = "ID copiada"
            // The label goes back to normal after 2 seconds. After a failed copy it stays until
            // the next successful copy.
            Timer(2_000) { copyId.text = "Copiar ID de la aplicación" }.apply { isRepeats = false; start() }
        } catch (e: Exception) {
            copyId.text = "No se pudo copiar la ID"
        }
    }

    /** Muestra/oculta la clave. Al mostrarla: nota visible + ventana protegida + autoocultado. */
    private fun toggleKey() {
        if (keyValue.isShown) { hideKey(); keyNote.text = "Mantén tu clave en privado."; return }
        val window = SwingUtilities.getWindowAncestor(this)
        // Without a focused window the key is not shown, and nothing is protected or released.
        if (window == null || !window.isFocused)
            return run { keyNote.text = "No se puede mostrar la clave de forma privada en esta ventana." }
        // An exception from protectWindow counts as a failed protection.
        val protectedNow = try { protectWindow(window) } catch (e: Exception) { false }
        // releaseWindow is still called when protection fails, and again when no key is read,
        // before the key is shown.
        if (!protectedNow) { releaseQuietly(window); keyNote.text = "No se puede mostrar la clave de forma privada en esta ventana."; return }
        // A blank key or an exception from readKey counts as no key.
        val key = try { readKey()?.takeIf(String::isNotBlank) } catch (e: Exception) { null }
        if (key == null) { releaseQuietly(window); keyNote.text = "No se pudo acceder a la clave."; return }
        keyValue.reveal(key.toCharArray())
        keyToggle.text = I18n.tr("Ocultar clave")
        keyNote.text = "La clave se ocultará en unos segundos."
        // Starts the 20-second countdown again, so each reveal gets its full time.
        keyTimer.restart()
    }

    private fun hideKey() {
        keyTimer.stop()
        // Release happens only if the key was actually shown, so each successful protectWindow is
        // matched by one release. Calling hideKey repeatedly is harmless.
        val wasShown = keyValue.isShown
        keyValue.conceal()
        keyToggle.text = I18n.tr("Mostrar clave")
        if (wasShown) SwingUtilities.getWindowAncestor(this)?.let(::releaseQuietly)
    }

    /**
     * Swallows any exception from releaseWindow, so the hide paths and the failure paths in
     * toggleKey never throw.
     */
    private fun releaseQuietly(window: Window) {
        try {
            releaseWindow(window)
        } catch (e: Exception) {
        }
    }

    override fun addNotify() {
        super.addNotify()
        // The window is reachable only once the component is attached, so the listener is added
        // here rather than in init.
        SwingUtilities.getWindowAncestor(this)?.addWindowFocusListener(keyFocusLoss)
    }

    override fun removeNotify() {
        // Detaches before super.removeNotify, while the window ancestor can still be found.
        // hideKey uses the same lookup to release.
        SwingUtilities.getWindowAncestor(this)?.removeWindowFocusListener(keyFocusLoss)
        hideKey()
        super.removeNotify()
    }

    /**
     * Index 0 places the component before settings, which in the trailing flow means to its left.
     */
    fun addBesideSettings(component: JComponent) { headerActions.add(component, 0); headerActions.revalidate() }

    fun showSync(connected: Boolean, checking: Boolean, blocked: Boolean) {
        syncStatus.text = I18n.tr(
            when {
                checking -> "Sincronizándose…"
                connected && !blocked -> "Sincronizado"
                else -> "No sincronizado"
            }
        )
        // Keeps the accessible name in step with the translated text.
        syncStatus.accessibleContext.accessibleName = syncStatus.text
        syncStatus.isVisible = true
    }

    companion object {
        /**
         * Used as an expression without an else, so every SavedListFormat value must have a branch
         * here.
         */
        fun protocolLabel(format: SavedListFormat): String = when (format) {
            SavedListFormat.XTREAM -> "Xtream Codes"
            SavedListFormat.M3U -> "Enlace M3U"
            SavedListFormat.FILE -> "Archivo de lista"
        }
    }
}
