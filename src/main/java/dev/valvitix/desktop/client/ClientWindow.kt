/*
 * Runs the client's main window as a set of cards whose callbacks all lead back into this class,
 * which forwards them to `ClientController`, the playback session, the guide controller, and the
 * web sync and VPN services. Catalog pages, counts, guide strips and saves run on one background
 * thread, and each result returns to the event thread through `invokeLater`. Stale results are
 * dropped in three ways: by comparing the shared `controller.filter` ticket, by comparing the
 * saved catalog by identity, or by comparing a playback's intent token. The `playback` field marks
 * the one playback the player and preview react to. Startup builds the cards, starts the cloud
 * services and then starts the engine runtime. Closing sets `closing` first, then tears parts down
 * in a chain that disposes the window only after a clean engine shutdown.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.NetworkSource
import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.client.adult.AdultPinService
import dev.valvitix.desktop.client.cloud.GrnAccount
import dev.valvitix.desktop.client.cloud.GrnManagementSync
import dev.valvitix.desktop.client.cloud.PinWebSync
import dev.valvitix.desktop.client.epg.ClientGuideController
import dev.valvitix.desktop.client.epg.ClientGuidePanel
import dev.valvitix.desktop.client.epg.GuideCursor
import dev.valvitix.desktop.client.epg.GuideSelection
import dev.valvitix.desktop.client.identity.InstallationIdentityStore
import dev.valvitix.desktop.client.vpn.GrnVpnService
import dev.valvitix.desktop.proof.PlaybackSnapshot
import dev.valvitix.desktop.proof.PlaybackTracks
import dev.valvitix.desktop.proof.ProofError
import dev.valvitix.desktop.proof.ProofFailure
import dev.valvitix.desktop.proof.VideoHandle
import dev.valvitix.desktop.proof.VlcSession
import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.CardLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.net.URI
import java.util.concurrent.Executors
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * The client's window: a stage holding the navigation cards (home, list landing, editor, live,
 * films and series, settings and the player) under the version badge. Every screen hands its
 * actions out through its constructor lambdas; this window carries each one to the controller or
 * the part that does it. Work that reads disks or the network runs on a background thread and
 * comes back to the event thread.
 */
internal class ClientWindow : JFrame("GRN Player") {
    /**
     * One daemon thread runs all background work, so tasks run in the order they were queued and
     * this thread does not keep the JVM alive on exit.
     */
    private val background = Executors.newSingleThreadExecutor { task ->
        Thread(task, "grn-views").apply { isDaemon = true }
    }
    /**
     * Holds one card per screen name, and `show` switches between them by that name.
     */
    val navigationCards: JComponent = Grn.transparent(CardLayout())
    /**
     * Readable from outside, but only `show` changes it. Many methods branch on it to decide where
     * a result is shown.
     */
    var currentScreen: String = "home"
        private set
    /**
     * Set once by `requestClose` and never cleared. It is volatile because callbacks from other
     * threads read it to skip dialogs, redirects and reopening after shutdown has begun.
     */
    @Volatile var closing: Boolean = false
        private set
    val fullscreen: ClientFullscreen = ClientFullscreen(this)
    /**
     * `offerVpnInvitation` stamps this with the current time in milliseconds, even when no VPN
     * service exists.
     */
    var lastInvitationCheck: Long = 0L
    private val versionBadge = JLabel("GRN Player ${GrnAccount.appVersion}").apply {
        foreground = Grn.muted
        font = Grn.font(12f)
        toolTipText = "Gestionar listas desde otro dispositivo"
    }
    /**
     * Its exclusion check and release are handed to the home screen as the protect and release
     * steps around revealing the device key.
     */
    private val capture = WindowsDialogCaptureGuard()
    /**
     * The last landing state built. `renderLanding` shows it together with the entry counts in
     * `summary`.
     */
    private var landingState = ListLandingState()
    /** The open catalog's counts by kind, shown under the landing screen's message. */
    private var summary = ""
    /**
     * Screen names to return to when leaving settings, the player and the editor. Each is written
     * only on entry from a different screen, so moving within a screen keeps the first origin.
     */
    private var settingsReturn = "home"
    private var playerReturn = "live"
    private var editorReturn = "home"

    /**
     * The controller reports import progress, catalog changes and redirect requests back through
     * these three methods.
     */
    internal val controller = ClientController(
        onImport = ::importNotice,
        onCatalog = ::catalogChanged,
        onRedirect = ::askRedirect,
    )

    /**
     * `loadDeviceId` reads the installation identity on the background thread. It replies null
     * when that read fails, and the reply runs on the background thread itself. `readKey` reads on
     * the calling thread.
     */
    private val home = ListsHomeScreen(
        onOpen = ::openList,
        onManage = ::manageList,
        onAdd = ::addList,
        onSettings = { showSettings() },
        onRetry = { refreshHome() },
        loadDeviceId = { reply -> background.execute { reply(runCatching { InstallationIdentityStore.forWindowsUser().get().mac }.getOrNull()) } },
        readKey = { InstallationIdentityStore.forWindowsUser().get().revealKey() },
        protectWindow = capture::verifyExclusion,
        releaseWindow = capture::release,
        onUpgrade = ::openEdition,
    )
    /**
     * Retry imports when no catalog is loaded yet and refreshes the existing one otherwise. Update
     * always refreshes.
     */
    private val landing = ListLandingScreen(
        onSection = ::showSection,
        onSettings = { showSettings() },
        onChangeList = { show("home"); refreshHome() },
        onUpdate = { controller.refresh(CatalogOperation.REFRESH) },
        onCancel = { controller.cancel() },
        onRetry = { controller.refresh(if (controller.catalog == null) CatalogOperation.IMPORT else CatalogOperation.REFRESH) },
    )
    /**
     * Cancel returns to whichever screen opened the editor and re-reads the lists, since the
     * editor may have changed them.
     */
    private val editor = ListEditorScreen(
        onCancel = { show(editorReturn); refreshHome() },
        onSave = ::saveList,
        onDelete = ::deleteList,
    )
    /**
     * Filter, category and search changes all restart paging from the first page. Load more
     * continues from the stored cursor.
     */
    private val live: LiveScreen = LiveScreen(
        onBack = { leaveLive() },
        onManage = { controller.record?.let { manageList(it.id) } },
        onFilter = { reloadLive() },
        onCategory = { reloadLive() },
        onSearch = { reloadLive() },
        onLoadMore = { loadLive(append = true) },
        onPlay = ::playLive,
        onFavorite = { row -> toggleFavorite(row.row) },
        onGuide = ::openGuide,
        onUnlock = { openAdultPin() },
        onGuideUpdate = { updateGuide() },
        onPreviewStop = { stopPlayback(); live.hidePreview() },
        onPreviewExpand = ::expandPreview,
    )
    /**
     * Leaving the episode list clears `episodes`, because `loadVod` refuses to page while an
     * episode list is held.
     */
    private val vod: VodScreen = VodScreen(
        onBack = { show("landing") },
        onManage = { controller.record?.let { manageList(it.id) } },
        onFilter = { reloadVod() },
        onCategory = { reloadVod() },
        onSearch = { reloadVod() },
        onLoadMore = { loadVod(append = true) },
        onOpen = ::openTitle,
        onContinue = ::continueTitle,
        onEpisode = ::playEpisode,
        onEpisodesBack = { episodes = null; vod.hideEpisodes() },
        onFavorite = ::toggleFavorite,
        onUnlock = { openAdultPin() },
    )
    /**
     * Assigned in `init` once the other cards exist. The runtime status callback reads it only
     * while the settings screen is shown.
     */
    private lateinit var settings: SettingsScreen

    // ---- Player ----
    private val video = Canvas().apply {
        background = Color.BLACK
        isFocusable = false
        accessibleContext.accessibleName = "Vídeo"
    }
    /** Live channels play first here, in the live screen's preview slot. */
    private val preview = Canvas().apply {
        background = Color.BLACK
        isFocusable = false
        accessibleContext.accessibleName = "Vista previa"
    }
    /**
     * The canvas `open` prepares as the video surface. It is `video` for the player card and
     * `preview` for the live screen's slot.
     */
    private var surface: Canvas = video
    /**
     * Seeking turns the bar fraction into milliseconds of the last snapshot's duration. For
     * example, 0.25 of 3,600,000 ms seeks to 900,000 ms. It does nothing until a playback and a
     * snapshot both exist.
     */
    private val overlay = PlayerOverlay(object : PlayerActions {
        override fun back() = navigateBack()
        override fun togglePause() = this@ClientWindow.togglePause()
        override fun previousChannel() = zap(-1)
        override fun nextChannel() = zap(1)
        override fun audio(anchor: JComponent) = chooseTrack(anchor, audio = true)
        override fun subtitles(anchor: JComponent) = chooseTrack(anchor, audio = false)
        override fun favorite() { liveRow?.let { toggleFavorite(it.row) } }
        override fun minimize() = minimizeToPreview()
        override fun fullscreen() = toggleFullscreen()
        override fun seek(fraction: Double) {
            val current = playback ?: return
            val total = lastSnapshot?.durationMillis ?: return
            session.seek((fraction * total).toLong(), current.context.intent)
        }
        override fun volume(percent: Int) { playback?.let { session.volume(percent, it.context.intent) } }
        override fun mute(muted: Boolean) { playback?.let { session.mute(muted, it.context.intent) } }
        override fun nextEpisode() = startNextEpisode()
        override fun retry() { playback?.let { replay(it) } }
    })
    /**
     * The engine reports from its own threads, so every callback hops to the event thread before
     * touching Swing state.
     */
    private val session = VlcSession(
        onSnapshot = { snapshot -> SwingUtilities.invokeLater { render(snapshot) } },
        onError = { error -> SwingUtilities.invokeLater { playbackFailed(error.message) } },
        onTracks = { tracks -> SwingUtilities.invokeLater { showTracks(tracks) } },
        monitorTracks = true,
    )
    /**
     * Feeds engine configuration to the session. Each status is stored for the settings screen and
     * redrawn at once only while that screen is visible.
     */
    private val runtime = ClientRuntimeController(session::configure, onStatus = { status ->
        SwingUtilities.invokeLater { runtimeStatus = status; if (currentScreen == "settings") settings.refresh(I18n.tr(status.message)) }
    })
    private var runtimeStatus = ClientRuntimeStatus("Comprobando el motor de reproducción…")
    private val trackMemory = ClientTrackMemory()
    /**
     * The one playback the window follows. Snapshots, tracks, failures and deferred opens that
     * belong to another playback are ignored.
     */
    private var playback: ClientController.Playback? = null
    private var lastSnapshot: PlaybackSnapshot? = null
    private var tracks: PlaybackTracks? = null
    private var liveRow: LiveRow? = null
    private var offer: NextEpisodeOffer? = null
    /**
     * The intent of the playback whose next episode was already requested, so the request is made
     * once per playback.
     */
    private var offerRequested = 0L
    /** The overlay hides while a video plays untouched and comes back when the pointer moves over it. */
    private val wake = PointerWakeGate(8.0)
    /**
     * One-shot timer of 4,000 ms, restarted by `wakeOverlay`. It hides the overlay only if the
     * player card is still shown with the snapshot in state 3.
     */
    private val idle = javax.swing.Timer(4_000) {
        if (currentScreen == "player" && lastSnapshot?.state == 3) overlay.components.forEach { it.isVisible = false }
    }.apply { isRepeats = false }
    /** The playback whose failure was probed, and the cause it found, shown while it stays failed. */
    private var probed = 0L
    private var failureCause: String? = null

    // ---- Views ----
    private var episodes: ClientController.Episodes? = null
    /**
     * Paging cursors. Null on a fresh load means start from the beginning. Null after a page means
     * no more pages, so a load-more request returns early.
     */
    private var liveCursor: Long? = null
    private var recentCursor: TvRecentCursor? = null
    private var vodCursor: Long? = null
    private var movieCursor: MovieContinueCursor? = null
    private var seriesCursor: SeriesContinueCursor? = null
    /**
     * Scroll and selection of the films screen, saved when a playback starts from it and restored
     * when coming back.
     */
    private var bookmark: VodScreen.Bookmark? = null
    /**
     * Each guide page stores its next cursor in `guidePage`. The panel enables its back step only
     * while cursors are stacked in `guideCursors`.
     */
    private val guide: ClientGuideController = ClientGuideController(
        onPage = { view -> SwingUtilities.invokeLater { guideDialog?.second?.show(view, guideCursors.isNotEmpty()); guidePage = view.page.next } },
        onNotice = { notice ->
            SwingUtilities.invokeLater {
                guideDialog?.second?.apply { message(notice.message); state(notice.busy, notice.configured) }
                live.setGuideBusy(notice.busy)
            }
        },
        onRedirect = { retry ->
            SwingUtilities.invokeLater {
                if (confirm("La guía solicita permiso para una redirección a otro servidor. ¿Continuar?")) retry.retry()
            }
        },
        onUpdated = { _, _ ->
            SwingUtilities.invokeLater {
                loadStrips()
                // After an update, an open dialog with a channel reloads from the current time
                // with its cursor stack cleared.
                guideSelection?.takeIf { guideDialog != null && it.channel.isNotBlank() }?.let { guideCursors.clear(); guide.page(it, System.currentTimeMillis()) }
            }
        },
    )
    /**
     * The open guide dialog and its panel. The dialog's close listener clears it only if that
     * dialog is still the current one.
     */
    private var guideDialog: Pair<JDialog, ClientGuidePanel>? = null
    private var guideSelection: GuideSelection? = null
    /**
     * Cursors pushed when the user pages forward. Back pops the last one and pages with it, and
     * Now clears the stack.
     */
    private val guideCursors = ArrayList<GuideCursor?>()
    private var guidePage: GuideCursor? = null

    // ---- Cloud ----
    private var sync: GrnManagementSync? = null
    private var vpn: GrnVpnService? = null
    /**
     * Invitations already offered, shared across calls so `VpnDialog` can skip repeats.
     */
    private val seenInvitations = HashSet<String>()

    init {
        // Closing the window does not dispose it directly. The close listener is expected to start
        // `requestClose`, which disposes only after the engine stops.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        minimumSize = Dimension(960, 640)
        // The badge is added to the stage before the cards, and `placeVersionBadge` sets its
        // bounds by hand.
        val stage = ClientWindowStage(this)
        stage.add(versionBadge)
        stage.add(navigationCards)
        contentPane = stage
        navigationCards.add(home, "home")
        navigationCards.add(landing, "landing")
        navigationCards.add(editor, "editor")
        navigationCards.add(live, "live")
        // The preview canvas fills the live screen's slot, so live channels can play without
        // leaving the list.
        live.previewSlot.layout = BorderLayout()
        live.previewSlot.add(preview, BorderLayout.CENTER)
        navigationCards.add(vod, "vod")
        // The player card puts the overlay bars above and below the video canvas.
        navigationCards.add(JPanel(BorderLayout()).apply {
            background = Color.BLACK
            add(overlay.top, BorderLayout.NORTH)
            add(video, BorderLayout.CENTER)
            add(overlay.bottom, BorderLayout.SOUTH)
        }, "player")
        // Built after the other cards because its tiles call methods that use them.
        settings = SettingsScreen({ leaveSettings() }, tiles())
        navigationCards.add(settings, "settings")
        // Reading the vault can throw, and that error is shown as a notice. After the PIN dialog
        // the editor is reopened so its lock state is current.
        editor.onPin = { id -> runCatching { controller.vault }.onSuccess { ListPinPrompts.manage(this, it, id); manageList(id) }.onFailure { notice(it) } }
        editor.onUnlockConnection = ::unlockConnection
        editor.onStyle = { id -> ClientListStyles.choose(this, id, ::openEdition) }
        // The controller's follow-on playbacks reuse the current return screen, so chained titles
        // still go back where the first began.
        controller.next = { next -> SwingUtilities.invokeLater { startPlayback(next, playerReturn) } }
        video.addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
            // The wake gate decides whether a movement is enough to show the overlay again.
            override fun mouseMoved(event: java.awt.event.MouseEvent) { if (wake.sample(event.point, true)) wakeOverlay() }
        })

        // Bound in the focused-window map of the root pane, so the keys work whichever child holds
        // focus.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), "back", ClientWindowBackAction(this))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape", ClientWindowEscapeAction(this))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "fullscreen", ClientWindowFullscreenAction(this))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "pause", ClientWindowBoundAction(this, ::togglePause))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.ALT_DOWN_MASK), "pause-alt", ClientWindowBoundAction(this, ::togglePause))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "previous", ClientWindowBoundAction(this) { zap(-1) })
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "next", ClientWindowBoundAction(this) { zap(1) })
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "mute", ClientWindowBoundAction(this, ::toggleMute))
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK), "mute-alt", ClientWindowBoundAction(this, ::toggleMute))
        addWindowListener(ClientWindowCloseListener(this))
        addWindowFocusListener(ClientWindowFocusInvitationCheck(this))
        addWindowFocusListener(object : java.awt.event.WindowAdapter() {
            // Adult content locks again when the window family leaves the foreground.
            override fun windowLostFocus(event: java.awt.event.WindowEvent) {
                // Deferred so focus can settle on the new window before checking whether another
                // window of this program took it.
                SwingUtilities.invokeLater { if (!closing && !WindowFamilyGuard.isOwnedForeground(this@ClientWindow)) relockAdult() }
            }
        })
        versionBadge.addMouseListener(ClientWindowBadgeClickListener(versionBadge, this))
        stage.addComponentListener(ClientWindowBadgePlacer(this))

        // Cloud services start before the theme is applied so the VPN entries they add are themed
        // too. The engine runtime starts last, and its status arrives later through the callback.
        startCloud()
        ClientTheme.applyTheme(contentPane)
        setSize(1280, 800)
        setLocationRelativeTo(null)
        show("home")
        refreshHome()
        runtime.initialize()
    }

    /**
     * Puts the stroke in the root pane's focused-window input map under `name` and the action in
     * its action map under the same name.
     */
    private fun bind(stroke: KeyStroke, name: String, action: javax.swing.Action) {
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name)
        rootPane.actionMap.put(name, action)
    }

    private fun show(screen: String) {
        currentScreen = screen
        (navigationCards.layout as CardLayout).show(navigationCards, screen)
        // The version badge shows only on the home, landing and settings screens. It is re-placed
        // on every switch because it is positioned by absolute bounds.
        versionBadge.isVisible = screen in setOf("home", "landing", "settings")
        placeVersionBadge()
        when (screen) {
            "home" -> home.focusPrimary()
            "editor" -> editor.focusFirst()
            "settings" -> { settings.refresh(I18n.tr(runtimeStatus.message)); settings.focusFirst() }
            // The pause button takes Space itself, so Space pauses instead of clicking Volver.
            "player" -> overlay.primary.requestFocusInWindow()
        }
    }

    fun placeVersionBadge() {
        val size = versionBadge.preferredSize
        val stage = contentPane
        // Anchors the badge 16 px from the right edge and 10 px from the bottom. For example, a
        // 1280×800 pane and a 150×18 badge give x 1114 and y 772.
        versionBadge.setBounds(stage.width - size.width - 16, stage.height - size.height - 10, size.width, size.height)
    }

    /** Milliseconds as mm:ss, or h:mm:ss from an hour up; a negative time shows as 00:00. */
    fun formatTime(value: Long): String {
        val seconds = value.coerceAtLeast(0) / 1000
        val hours = seconds / 3600
        // For example, 3,725,000 ms gives 3725 s and one hour, so "1:02:05". A value of 65,000 ms
        // has no hours and gives "01:05".
        return if (hours > 0) "%d:%02d:%02d".format(hours, seconds / 60 % 60, seconds % 60)
        else "%02d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * Queues the task on the background thread. An `Exception` it throws is reported on the event
     * thread through `notice`, while `Error`s are not caught.
     */
    private fun background(task: () -> Unit) = background.execute {
        try { task() } catch (failure: Exception) { SwingUtilities.invokeLater { notice(failure) } }
    }

    /**
     * Does nothing once closing has begun, so failures during teardown raise no dialogs.
     */
    private fun notice(failure: Throwable) {
        if (closing) return
        // The program's own IOExceptions carry a message for the user; others get a plain one.
        JOptionPane.showMessageDialog(this, I18n.tr(failure.message?.takeIf { failure is java.io.IOException } ?: "No se pudo completar la operación."))
    }

    /**
     * "No" is the default button. Closing the dialog returns -1, so only choosing "Sí" counts as
     * consent.
     */
    private fun confirm(message: String): Boolean {
        val options = arrayOf(I18n.tr("Sí"), I18n.tr("No"))
        return JOptionPane.showOptionDialog(
            this, I18n.tr(message), "GRN Player", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1],
        ) == 0
    }

    /**
     * If the system browser cannot be launched, the user is shown the page address to open
     * themselves.
     */
    private fun openEdition() {
        runCatching { Desktop.getDesktop().browse(URI(EDITION_PAGE)) }
            .onFailure { JOptionPane.showMessageDialog(this, "Abre $EDITION_PAGE en tu navegador.") }
    }

    // ---- Navigation ----

    fun navigateBack() {
        when (currentScreen) {
            "player" -> if (playerReturn == "live" && playback?.vod == false) minimizeToPreview() else { stopPlayback(); show(playerReturn); restoreView() }
            "live" -> leaveLive()
            "vod" -> if (vod.showingEpisodes) { episodes = null; vod.hideEpisodes() } else show("landing")
            "landing" -> { show("home"); refreshHome() }
            "settings" -> leaveSettings()
            "editor" -> { show(editorReturn); refreshHome() }
        }
    }

    /**
     * Every failure to switch is swallowed, and the overlay's button is then set from the actual
     * fullscreen state.
     */
    fun toggleFullscreen() {
        try {
            if (fullscreen.active) fullscreen.exit() else fullscreen.enter()
        } catch (_: FullscreenUnavailable) {
        } catch (_: Exception) {
        } catch (_: LinkageError) {
        }
        overlay.setFullscreen(fullscreen.active)
    }

    /** Plays the selected row of the screen shown. */
    fun playSelected() {
        when (currentScreen) {
            "live" -> live.selectedRow()?.let(::playLive)
        }
    }

    fun requestClose() {
        // `closing` is set before teardown so late callbacks skip their work. Each service close
        // runs inside `runCatching`, so one failing close cannot skip the rest. The controller
        // shuts down before the session closes, and the window is disposed only after a clean
        // close.
        if (closing) return
        closing = true
        stopPlayback()
        runCatching { controller.lockAdult() }
        runCatching { sync?.close() }
        runCatching { vpn?.close() }
        guideDialog?.first?.dispose()
        guide.close {}
        runtime.close {}
        controller.shutdown {
            session.close { clean ->
                // Without a clean engine shutdown the window stays, keeping the video surface alive.
                SwingUtilities.invokeLater { if (clean) dispose() }
            }
        }
    }

    // ---- Lists ----

    private fun refreshHome(notice: String? = null) {
        // If the lists cannot be read, home shows its failed state with the same notice instead of
        // raising an error.
        val state = runCatching { controller.lists() }.getOrNull()
        home.render(
            if (state == null) ListsHomeState(failed = true, notice = notice)
            else ListsHomeState(state.lists, state.selectedId, state.limit, state.canAdd, notice = notice),
        )
    }

    private fun addList() {
        val state = runCatching { controller.lists() }.getOrElse { notice(it); return }
        // The edition's list limit is checked before opening the editor, using the `canAdd` flag
        // from the stored lists.
        if (!state.canAdd) {
            // Shown where it was asked: the home screen, or Settings for Primeros pasos.
            val refusal = "Has alcanzado el límite de listas de tu edición."
            if (currentScreen == "settings") settings.refresh(I18n.tr(refusal)) else refreshHome(refusal)
            return
        }
        // Opening the add form from within the editor keeps `home` as the return screen.
        editorReturn = currentScreen.takeIf { it != "editor" } ?: "home"
        editor.startAdd(state.revision)
        show("editor")
    }

    private fun manageList(id: String) {
        val state = runCatching { controller.lists() }.getOrElse { notice(it); return }
        // A list removed in the meantime sends the user back to a refreshed home screen.
        val record = state.lists.firstOrNull { it.id == id } ?: return refreshHome()
        // When the vault cannot be read, the list counts as protected, so the editor opens locked.
        val locked = runCatching { controller.vault.isProtected(id) }.getOrDefault(true)
        // Settings is not kept as a return screen for the editor, so leaving the editor from there
        // goes home.
        if (currentScreen != "editor") editorReturn = currentScreen.takeIf { it != "settings" } ?: "home"
        editor.startEdit(record, state.revision, locked)
        show("editor")
    }

    /**
     * Asks for the list's PIN for editing rather than opening, then reopens the editor on the same
     * record unlocked.
     */
    private fun unlockConnection(id: String) {
        val vault = runCatching { controller.vault }.getOrElse { notice(it); return }
        if (!ListPinPrompts.require(this, vault, id, forOpen = false)) return
        val state = runCatching { controller.lists() }.getOrElse { notice(it); return }
        val record = state.lists.firstOrNull { it.id == id } ?: return
        editor.startEdit(record, state.revision, false)
    }

    private fun saveList(submission: ListEditorSubmission) {
        editor.setSaving(true, "Guardando…")
        // The saved source is read before saving so the new connection can be compared with it. A
        // failed read gives null and counts as a scope change.
        val old = submission.editingId?.let { id -> runCatching { controller.lists().lists.firstOrNull { it.id == id }?.source }.getOrNull() }
        // Limit and concurrent-change refusals get their own messages. Other failures show the
        // exception text only for `IOException`s.
        val request = try {
            controller.save(submission)
        } catch (_: SavedListLimitReached) {
            editor.setSaving(false, "Has alcanzado el límite de listas de tu edición.")
            return
        } catch (_: SavedListChanged) {
            editor.setSaving(false, "La lista cambió mientras la editabas. Vuelve a abrirla para editarla.")
            return
        } catch (failure: Exception) {
            editor.setSaving(false, failure.message?.takeIf { failure is java.io.IOException } ?: "No se pudo guardar la lista.")
            return
        }
        editor.clear()
        // A non-null request means the connection changed and its catalog must load before the
        // change is kept.
        if (request != null) {
            // The new connection is kept only once its catalog loads; the landing screen shows it.
            val scopeChanged = old == null || !SavedCatalogSource.network(request.source).sameScope(old)
            if (scopeChanged && !confirm("Los favoritos pueden no trasladarse a la nueva conexión. ¿Cargarla ahora?")) {
                show(editorReturn); refreshHome(); return
            }
            // The landing screen is shown before `apply` runs so the import notices it triggers
            // render there.
            landingState = ListLandingState(name = submission.name, listId = submission.editingId)
            landing.render(landingState)
            show("landing")
            if (!request.apply(request.source)) refreshHome("No se pudo aplicar la conexión nueva.")
            return
        }
        show("home")
        refreshHome()
    }

    /**
     * Stops playback first when the open list is the one removed. The result maps to notices:
     * `true` gives none, `false` means files were left behind, and a `SavedListChanged` failure
     * means a concurrent edit.
     */
    private fun deleteList(id: String, revision: Long) {
        if (!confirm("¿Quitar esta lista guardada? Se borran su catálogo y sus favoritos de este equipo.")) return
        editor.setSaving(true, "Quitando la lista…")
        if (controller.record?.id == id) stopPlayback()
        val removed = runCatching { controller.remove(id, revision) }
        editor.clear()
        show("home")
        // The first branch handles the controller's boolean result and the second handles a thrown
        // failure.
        refreshHome(removed.fold({ if (it) null else "La lista se quitó, pero no se pudieron borrar todos sus archivos." },
            { if (it is SavedListChanged) "La lista cambió mientras la editabas." else "No se pudo quitar la lista." }))
    }

    // ---- Opening a list ----

    private fun openList(id: String) {
        val vault = runCatching { controller.vault }.getOrElse { notice(it); return }
        // Protected lists need their PIN before anything else happens. A refused or cancelled
        // prompt leaves everything as it was.
        if (!ListPinPrompts.require(this, vault, id, forOpen = true)) return
        // Playback of another list is stopped, and playback of the same list keeps running.
        if (controller.record?.id != id) stopPlayback()
        val record = try {
            controller.open(id)
        } catch (failure: Exception) {
            notice(failure); refreshHome(); return
        } ?: return refreshHome()
        // With a catalog loaded, the previous message is kept only if it belonged to this list.
        // Without one, a fresh loading state is made unless this list's state is already shown.
        if (controller.catalog != null) {
            landingState = readyState(record, landingState.message.takeIf { landingState.listId == id } ?: "")
        } else if (landingState.listId != id) {
            landingState = ListLandingState(name = record.name, listId = id, running = controller.busy, canCancel = controller.busy)
        }
        // Counts are cleared so the previous list's totals never show, and `countEntries` fills
        // them again.
        summary = ""
        renderLanding()
        show("landing")
        landing.focusSection("live")
        countEntries()
    }

    private fun renderLanding() {
        // Counts are appended only when a catalog is loaded and no import is running. Blank parts
        // are dropped, and the rest are joined with " · ", for example "Actualizada · 120 canales
        // · 40 películas · 8 series".
        val counts = summary.takeIf { controller.catalog != null && !landingState.running }.orEmpty()
        landing.render(landingState.copy(message = listOf(landingState.message, counts).filter { it.isNotBlank() }.joinToString(" · ")))
    }

    private fun readyState(record: SavedListRecord, message: String) = ListLandingState(
        name = record.name, initialized = true, sectionsEnabled = true, message = message,
        canUpdate = true, listId = record.id,
    )

    /**
     * Busy notices ending in "entradas…" are counter updates and go to the progress field, while
     * other busy notices replace the message. An idle notice gives the ready state when a catalog
     * loaded and the failed state otherwise.
     */
    private fun importNotice(notice: ImportNotice) {
        val record = controller.record ?: return
        val loaded = controller.catalog != null
        landingState = when {
            notice.busy -> landingState.copy(
                name = record.name, listId = record.id, initialized = loaded, sectionsEnabled = loaded, running = true,
                failed = false, progress = notice.message.takeIf { it.endsWith("entradas…") }.orEmpty(),
                message = notice.message.takeUnless { it.endsWith("entradas…") } ?: landingState.message,
                canUpdate = false, canCancel = true,
            )
            loaded -> readyState(record, I18n.tr(notice.message))
            else -> ListLandingState(name = record.name, initialized = true, failed = true, message = I18n.tr(notice.message), listId = record.id)
        }
        renderLanding()
        if (!notice.busy) countEntries()
    }

    /** Adds the counts by kind to the landing screen's message. */
    private fun countEntries() {
        // Counting reads every entry of the catalog, so it runs on the background thread. The
        // result is dropped if another catalog object has replaced this one by the time it
        // returns.
        val saved = controller.catalog ?: return
        background {
            val counts = HashMap<String, Long>()
            for (index in 0 until saved.catalog.count) counts.merge(saved.catalog.entry(index).kind, 1L, Long::plus)
            SwingUtilities.invokeLater {
                if (controller.catalog !== saved) return@invokeLater
                // Kinds missing from the map count as 0. Only the live, movie and series kinds are
                // shown.
                summary = "${counts["live"] ?: 0} ${I18n.tr("canales")} · ${counts["movie"] ?: 0} ${I18n.tr("películas")} · ${counts["series"] ?: 0} ${I18n.tr("series")}"
                renderLanding()
            }
        }
    }

    /**
     * A changed catalog reloads the list currently shown. An open episode list is left untouched.
     */
    private fun catalogChanged() {
        if (currentScreen == "live") reloadLive()
        if (currentScreen == "vod" && !vod.showingEpisodes) reloadVod()
    }

    private fun askRedirect(retry: RedirectRetry) {
        // Asks only when the retry is still possible, and proceeds only if the user accepts.
        if (retry.canRetry() && confirm("La lista solicita permiso para una redirección a otro servidor. ¿Continuar?")) retry.retry()
    }

    /**
     * "live" opens the channel screen and its guide strips. Any other kind opens the films and
     * series screen filtered to that kind, with the episode list cleared.
     */
    private fun showSection(kind: String) {
        if (kind == "live") {
            live.reset()
            show("live")
            reloadLive()
            loadStrips()
        } else {
            episodes = null
            vod.reset(kind)
            show("vod")
            reloadVod()
        }
    }

    // ---- Live TV ----

    private fun reloadLive() {
        // Raising the shared ticket makes any page still loading drop its result when it returns.
        controller.filter.incrementAndGet()
        liveCursor = null
        recentCursor = null
        loadLive(append = false)
    }

    private fun loadLive(append: Boolean) {
        // The ticket and the screen's filters are read on the event thread, so the background task
        // works with the values from the moment of the request.
        val ticket = controller.filter.get()
        val filter = live.filter
        val category = live.category?.name
        val query = live.query
        background {
            // Categories are fetched only on a fresh load, and load-more keeps those already
            // shown.
            val categories = if (append) null else controller.categories("live")
            val locked = adultLocked("live")
            val rows: List<LiveRow>
            val more: Boolean
            if (filter == LiveFilter.RECENT) {
                if (append && recentCursor == null) return@background
                val page = controller.recentPage(query, recentCursor)
                rows = page?.page?.rows.orEmpty().map { LiveRow(it.catalogRow, it) }
                recentCursor = page?.page?.next
                more = recentCursor != null
            } else {
                // With no cursor left, load-more has no further page and does nothing.
                val from = if (append) liveCursor ?: return@background else 0L
                val page = controller.page("live", filter == LiveFilter.FAVORITES, category, query, from)
                rows = page?.page?.rows.orEmpty().map { LiveRow(it) }
                liveCursor = page?.page?.nextCursor
                more = liveCursor != null
            }
            SwingUtilities.invokeLater {
                // A newer reload raised the ticket meanwhile, so these rows are stale.
                if (controller.filter.get() != ticket) return@invokeLater
                if (categories != null) live.showCategories(categories)
                live.showRows(rows, append, more)
                live.showLocked(locked)
                if (!append) live.showMessage(if (rows.isEmpty()) "No hay canales con estos filtros." else "")
                if (!append) loadStrips()
            }
        }
    }

    /**
     * A section is locked when any of its categories is adult and no current permit allows
     * explicit adult content. A missing permit counts as not allowed.
     */
    private fun adultLocked(section: String): Boolean =
        controller.allCategories(section).any { it.adult } && controller.permit()?.allows("", explicitAdult = true) != true

    /**
     * Recent rows play through their recent record. Other rows are looked up by catalog index and
     * admitted. If the row no longer resolves, the screen asks for a refresh.
     */
    private fun playLive(row: LiveRow) {
        val recent = row.recent
        val playback = if (recent != null) controller.playRecent(recent) else controller.entry(row.row.index)?.let { controller.admit(it) }
        if (playback == null) {
            live.showMessage("Este canal ya no está disponible. Actualiza la vista.")
            return
        }
        liveRow = row
        // On the live screen the channel plays in the preview slot. From elsewhere, for example
        // while zapping in the player, it plays in the player card.
        if (currentScreen == "live") {
            live.showPreview(row)
            startPreview(playback)
        } else {
            startPlayback(playback, "live")
        }
    }

    /** Plays a live channel in the preview slot of the live screen. */
    private fun startPreview(next: ClientController.Playback) {
        // Stops whatever was playing, then points the surface at the preview canvas and clears the
        // previous playback's snapshot and tracks.
        session.stop()
        playback = next
        surface = preview
        lastSnapshot = null
        tracks = null
        live.previewMessage(null)
        // Deferred so the preview slot is laid out and displayable before the video handle is
        // prepared.
        SwingUtilities.invokeLater { open(next) }
    }

    /** Opens the previewed channel in the player card; the stream starts again there. */
    private fun expandPreview() {
        val current = playback ?: return
        controller.admit(current.context.entry)?.let { startPlayback(it, "live") }
    }

    /** Back from the player to the live screen, the channel still playing in its preview. */
    private fun minimizeToPreview() {
        val row = liveRow
        val current = playback
        // A film, a missing row or playback, or a player not opened from live falls back to the
        // normal back behaviour.
        if (row == null || current == null || current.vod || playerReturn != "live") return navigateBack()
        if (fullscreen.active) toggleFullscreen()
        show("live")
        live.showPreview(row)
        live.markPreview(row)
        // The entry is re-admitted, so the preview runs as a new playback with a new intent.
        controller.admit(current.context.entry)?.let(::startPreview)
    }

    private fun leaveLive() {
        // Leaving the live screen stops only a playback running in the preview slot.
        if (playback != null && surface === preview) stopPlayback()
        live.hidePreview()
        show("landing")
    }

    /**
     * The episode list is read before going to the background thread, so a toggle applies to the
     * list that was shown.
     */
    private fun toggleFavorite(row: CatalogRow) {
        val shown = episodes
        background {
            // Episode favorites are kept per series, so the series' episode rows are rebuilt and
            // the changed row is replaced.
            if (currentScreen == "vod" && shown != null && row.kind == "episode") {
                controller.toggleEpisodeFavorite(shown, row.index.toInt())
                val rows = controller.episodeRows(shown)
                SwingUtilities.invokeLater { rows.firstOrNull { it.index == row.index }?.let { vod.replaceRow(row.index, it) } }
                return@background
            }
            val updated = controller.toggleFavorite(row.index) ?: return@background
            SwingUtilities.invokeLater {
                // Both screens get the updated row. The player's favorite mark changes only when
                // this row is the live channel being played.
                live.replaceRow(row.index, updated)
                vod.replaceRow(row.index, updated)
                if (liveRow?.row?.index == row.index) {
                    liveRow = LiveRow(updated, liveRow?.recent)
                    overlay.setFavorite(updated.favorite, true)
                }
            }
        }
    }

    // ---- Guide ----

    private fun guideScope(): String? = controller.catalog?.source?.scopeFingerprint()

    /**
     * Strips are fetched for the channels currently visible in the screen's time window. The
     * identity check drops them if another catalog has been loaded meanwhile.
     */
    private fun loadStrips() {
        val scope = guideScope() ?: return
        val channels = live.visibleChannelIds
        val (from, to) = live.guideWindow()
        val saved = controller.catalog
        guide.strips(scope, channels, from, to, { controller.catalog === saved }) { map, configured ->
            SwingUtilities.invokeLater {
                live.setGuideAvailable(configured)
                if (map != null) live.setStrips(map, configured, from, to)
            }
        }
    }

    private fun updateGuide(address: String? = null) {
        val scope = guideScope() ?: return
        // Without an open dialog's selection, the update covers the whole list with no channel.
        val selection = guideSelection ?: selection(scope, "", controller.record?.name.orEmpty())
        guide.update(selection, address)
    }

    private fun selection(scope: String, channel: String, name: String): GuideSelection {
        // The selection stays valid only while the window is open and the source epoch is
        // unchanged, so a list change makes pending guide work stale. Its second function runs
        // each block directly.
        val epoch = controller.sourceEpoch.get()
        return GuideSelection(scope, channel, name, { !closing && controller.sourceEpoch.get() == epoch }, { block -> block() })
    }

    private fun openGuide(row: LiveRow) {
        val scope = guideScope() ?: return
        // Only one guide dialog exists at a time. Opening another closes the previous one, and the
        // cursor stack starts empty.
        guideDialog?.first?.dispose()
        val selection = selection(scope, row.row.epgId, row.row.name)
        guideSelection = selection
        guideCursors.clear()
        val panel = ClientGuidePanel(
            configure = {
                val address = JOptionPane.showInputDialog(this, I18n.tr("Dirección XMLTV de esta lista (http o https)"), I18n.tr("Añadir guía"), JOptionPane.QUESTION_MESSAGE)
                if (!address.isNullOrBlank()) guide.update(selection, address.trim())
            },
            update = { guide.update(selection) },
            cancel = {
                guide.invalidate()
                guideDialog?.second?.apply { message("Actualización cancelada. Se conserva la anterior."); state(false) }
                live.setGuideBusy(false)
            },
            now = { guideCursors.clear(); guide.page(selection, System.currentTimeMillis()) },
            back = { if (guideCursors.isNotEmpty()) guide.page(selection, System.currentTimeMillis(), guideCursors.removeAt(guideCursors.size - 1)) },
            next = { guidePage?.let { guideCursors += it; guide.page(selection, System.currentTimeMillis(), it) } },
        )
        panel.sourceAvailable(true)
        panel.message(if (row.row.epgId.isBlank()) "Este canal no indica un identificador de guía." else "Cargando la guía…")
        val dialog = JDialog(this, I18n.tr("Guía de programas"), Dialog.ModalityType.MODELESS)
        dialog.contentPane = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply { add(panel, BorderLayout.CENTER) }
        ClientTheme.applyTheme(dialog.contentPane)
        dialog.setSize(620, 560)
        dialog.setLocationRelativeTo(this)
        dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(event: java.awt.event.WindowEvent) { if (guideDialog?.first === dialog) { guideDialog = null; guideSelection = null } }
        })
        guideDialog = dialog to panel
        dialog.isVisible = true
        // The configured state arrives asynchronously and re-enables the panel. The first page is
        // then requested from the current time.
        guide.configured(scope) { configured -> SwingUtilities.invokeLater { panel.state(false, configured) } }
        guide.page(selection, System.currentTimeMillis())
    }

    // ---- Films and series ----

    private fun reloadVod() {
        // Moving the shared ticket also drops pending live loads, since both screens use the same
        // counter.
        controller.filter.incrementAndGet()
        vodCursor = null
        movieCursor = null
        seriesCursor = null
        loadVod(append = false)
    }

    private fun loadVod(append: Boolean) {
        val ticket = controller.filter.get()
        val kind = vod.kind
        val filter = vod.filter
        val category = vod.category?.name
        val query = vod.query
        val shown = episodes
        // While an episode list is shown, catalog paging is suspended.
        if (shown != null) return
        background {
            val categories = if (append) null else controller.categories(kind)
            val locked = adultLocked(kind)
            var rows: List<CatalogRow> = emptyList()
            var continues: List<VodContinue>? = null
            val more: Boolean
            // The Continuar filter pages movie progress or series progress, each with its own
            // cursor. Other filters page the catalog.
            if (filter == VodFilter.CONTINUE) {
                if (kind == "movie") {
                    if (append && movieCursor == null) return@background
                    val page = controller.movieContinuePage(query, false, movieCursor)?.page
                    // For example, a position of 754,000 ms gives the label "Continuar en 12:34".
                    continues = page?.rows.orEmpty().map { VodContinue(it.catalogRow, it, null, "${I18n.tr("Continuar en")} ${formatTime(it.positionMillis)}") }
                    movieCursor = page?.next
                    more = movieCursor != null
                } else {
                    if (append && seriesCursor == null) return@background
                    val page = controller.seriesContinuePage(query, false, seriesCursor)?.page
                    continues = page?.rows.orEmpty().map { VodContinue(it.catalogRow, null, it, "T${it.season} E${it.episode} · ${it.episodeName} · ${formatTime(it.positionMillis)}") }
                    seriesCursor = page?.next
                    more = seriesCursor != null
                }
            } else {
                val from = if (append) vodCursor ?: return@background else 0L
                val page = controller.page(kind, filter == VodFilter.FAVORITES, category, query, from)
                rows = page?.page?.rows.orEmpty()
                vodCursor = page?.page?.nextCursor
                more = vodCursor != null
            }
            SwingUtilities.invokeLater {
                // The results are dropped if a newer load moved the ticket or an episode list was
                // opened meanwhile.
                if (controller.filter.get() != ticket || episodes != null) return@invokeLater
                if (categories != null) vod.setCategories(categories)
                if (continues != null) vod.showContinue(continues, append, more) else vod.showRows(rows, append, more)
                vod.showLocked(locked)
                if (!append) vod.showMessage(if ((continues ?: rows).isEmpty()) "No hay contenido con estos filtros." else "")
            }
        }
    }

    private fun openTitle(row: CatalogRow) {
        // Any stored value other than "0", including none, shows the synopsis dialog first. The
        // dialog's checkbox stores "1" or "0".
        val askFirst = I18n.setting(SYNOPSIS_SETTING) != "0"
        if (askFirst && row.kind != "episode") {
            val open = SynopsisDialog.show(this, row, I18n.tr(if (row.kind == "series") "Ver episodios" else "Reproducir"), true,
                { I18n.saveSetting(SYNOPSIS_SETTING, if (it) "1" else "0") },
                { reply -> background { val details = controller.details(row.index); SwingUtilities.invokeLater { reply(details) } } },
            )
            if (!open) return
        }
        // A series opens its episode list, and anything else plays directly.
        if (row.kind == "series") showEpisodes(row) else controller.entry(row.index)?.let { playTitle(it, null) }
    }

    private fun showEpisodes(row: CatalogRow) {
        vod.showEpisodes(row.name, emptyList(), append = false, more = false)
        vod.showMessage("Cargando episodios…")
        // A new ticket means a later reload or another series cancels this load. The progress
        // callback throws `CancellationException` as soon as the ticket moves.
        val ticket = controller.filter.incrementAndGet()
        background {
            val result = runCatching { controller.episodes(row.index) { if (controller.filter.get() != ticket) throw java.util.concurrent.CancellationException() } }
            val rows = result.getOrNull()?.let(controller::episodeRows)
            SwingUtilities.invokeLater {
                if (controller.filter.get() != ticket || !vod.showingEpisodes) return@invokeLater
                episodes = result.getOrNull()
                vod.showEpisodes(row.name, rows.orEmpty(), append = false, more = false)
                vod.showMessage(when {
                    // A failed load, including a cancelled one, gives null rows and the error
                    // message. An empty list gets its own message.
                    rows == null -> "No se pudieron cargar los episodios de esta serie."
                    rows.isEmpty() -> "Esta serie no tiene episodios disponibles."
                    else -> ""
                })
            }
        }
    }

    private fun playEpisode(row: CatalogRow) {
        // Without a loaded episode list, the row is played as a catalog entry.
        val shown = episodes ?: return controller.entry(row.index)?.let { playTitle(it, null) } ?: Unit
        // With a list, the row's index addresses `shown.entries`, and the series entry is passed
        // as the parent.
        val entry = shown.entries.getOrNull(row.index.toInt()) ?: return
        playTitle(entry, shown.parent)
    }

    private fun continueTitle(item: VodContinue) {
        val movie = item.movie
        val series = item.series
        if (movie != null) {
            // A film resumes through the usual resume question. A series needs its next episode
            // resolved on the background thread first.
            controller.entry(movie.catalogRow.index)?.let { playTitle(it, null) }
            return
        }
        if (series == null) return
        background {
            val playback = controller.continueSeries(series)
            SwingUtilities.invokeLater {
                if (playback == null) vod.showMessage("Este episodio ya no está disponible.")
                else askResume(playback.context.entry) { resume -> controller.admit(playback.context.entry, playback.context.parent, resume)?.let { startPlayback(it, "vod") } }
            }
        }
    }

    /** Plays a film or episode, asking first whether to resume when it has saved progress. */
    private fun playTitle(entry: PlaylistEntry, parent: PlaylistEntry?) {
        askResume(entry) { resume ->
            val playback = controller.admit(entry, parent, resume)
            if (playback == null) vod.showMessage("Este contenido no está disponible.") else startPlayback(playback, "vod")
        }
    }

    /** Continuar / Desde el principio / Cancelar when the entry has saved progress, else plays from the start. */
    private fun askResume(entry: PlaylistEntry, play: (Long) -> Unit) {
        // The callback is built before the request exists, so it reads `position` when it runs. No
        // request, or a failure, plays from the start.
        var position = 0L
        val request = runCatching { controller.resumeRequest(entry) { continuePlayback -> play(if (continuePlayback) position else 0L) } }.getOrNull()
            ?: return play(0L)
        position = request.positionMillis
        resumePrompt(request)
    }

    private fun resumePrompt(request: PlaybackResumeRequest) {
        val options = arrayOf(I18n.tr("Continuar"), I18n.tr("Desde el principio"), I18n.tr("Cancelar"))
        val choice = JOptionPane.showOptionDialog(
            this, "${I18n.tr("Continuar desde")} ${ClientWindowStopTimeFormatter(this)(request.positionMillis)}?",
            "GRN Player", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0],
        )
        // 0 continues, 1 starts over, and any other value, including closing the dialog, cancels.
        when (choice) {
            0 -> request.start(true)
            1 -> request.start(false)
            else -> request.cancel()
        }
    }

    /**
     * Called after returning from the player, and applies only to the screen just shown.
     */
    private fun restoreView() {
        // Continuar viendo is read again: the playback just left may have moved or ended a title.
        if (currentScreen == "vod" && vod.filter == VodFilter.CONTINUE && !vod.showingEpisodes) reloadVod()
        else if (currentScreen == "vod") bookmark?.let(vod::restore)
        if (currentScreen == "live") live.focusChannels()
    }

    // ---- Player ----

    private fun startPlayback(next: ClientController.Playback, returnTo: String) {
        // The films screen's place is saved before the card changes, so `restoreView` can bring it
        // back.
        if (currentScreen == "vod") bookmark = vod.bookmark()
        // The return screen is kept when a playback starts inside the player, such as a zap or the
        // next episode.
        if (currentScreen != "player") playerReturn = returnTo
        session.stop()
        playback = next
        lastSnapshot = null
        tracks = null
        offer = null
        failureCause = null
        surface = video
        val entry = next.context.entry
        // Zapping needs a live playback started for the live screen. Minimizing needs a live
        // playback whose player was opened from live.
        overlay.setMode(live = !next.vod, canZap = !next.vod && returnTo == "live", canMinimize = !next.vod && playerReturn == "live")
        overlay.setTitle(entry.name, if (entry.kind == "episode") "T${entry.season} E${entry.episode}" else LiveScreen.displayCategory(entry.group))
        overlay.setFavorite(liveRow?.row?.favorite == true, !next.vod)
        overlay.setNextEpisode(null)
        overlay.setRetry(false)
        overlay.setFullscreen(fullscreen.active)
        overlay.update(null, ClientWindowOverlayTimeFormatter(this))
        wake.reset()
        wakeOverlay()
        show("player")
        // Deferred until the player card is shown, so the video canvas is displayable when its
        // handle is prepared.
        SwingUtilities.invokeLater { open(next) }
    }

    /** Opens the admitted playback on the engine once the video surface is displayable. */
    private fun open(next: ClientController.Playback) {
        // A playback replaced or stopped before this deferred call runs is not opened.
        if (playback !== next || closing) return
        // Engine failures show their own code's message. Other exceptions count as a window
        // failure, and linkage errors as a load failure.
        try {
            val handle = VideoHandle.prepare(surface)
            session.openAuthorizedUrl(next.address, handle, next.authorized, next.context.intent, next.resumeMillis, allowManualSeek = next.vod)
        } catch (failure: ProofFailure) {
            playbackFailed(failure.code.message)
        } catch (_: Exception) {
            playbackFailed(ProofError.WINDOW.message)
        } catch (_: LinkageError) {
            playbackFailed(ProofError.LOAD.message)
        }
    }

    private fun replay(current: ClientController.Playback) {
        val context = current.context
        // A film resumes from the last reported time when above 0, for example 61,000 ms.
        // Otherwise, and for live, it uses the original resume position.
        val resume = lastSnapshot?.timeMillis?.takeIf { current.vod && it > 0 } ?: current.resumeMillis
        controller.admit(context.entry, context.parent, resume)?.let { startPlayback(it, playerReturn) }
    }

    private fun stopPlayback() {
        // `playback` is cleared first, so snapshots still arriving from the engine are ignored by
        // `render`.
        if (playback == null) return
        playback = null
        controller.stopPlayback()
        session.stop()
        session.invalidateAuthorization()
        lastSnapshot = null
        if (fullscreen.active) toggleFullscreen()
    }

    private fun render(snapshot: PlaybackSnapshot) {
        val current = playback ?: return
        // Snapshots from an earlier playback carry another token and are ignored.
        if (closing || snapshot.playbackToken != current.context.intent) return
        lastSnapshot = snapshot
        overlay.update(snapshot, ClientWindowOverlayTimeFormatter(this))
        overlay.setRetry(snapshot.state == 7 || snapshot.recoveryExhausted)
        overlay.setTitle(current.context.entry.name, when {
            // While the engine retries, the subtitle shows the attempt out of 3. In state 7 it
            // shows the probed cause when one is known.
            snapshot.recoveryPending -> "${I18n.tr("Reconectando")} (${snapshot.recoveryAttempt}/3)…"
            snapshot.state == 7 -> failureCause ?: I18n.tr("La reproducción falló.")
            else -> if (current.context.entry.kind == "episode") "T${current.context.entry.season} E${current.context.entry.episode}" else LiveScreen.displayCategory(current.context.entry.group)
        })
        val context = current.context
        // Each accepted snapshot is handed to the controller on the background thread.
        background { controller.snapshot(context, snapshot) }
        // The engine repeats a failed state every tick; the source is probed once per playback.
        if (snapshot.state == 7 && probed != context.intent) {
            probed = context.intent
            PlaybackFailureProbe.start(current.address) { cause ->
                cause.message?.let { message -> SwingUtilities.invokeLater { if (playback === current) { failureCause = message; overlay.setTitle(context.entry.name, message) } } }
            }
        }
        // An episode reaching state 6 asks once for its successor. The offer is shown only if this
        // playback is still current and a next episode exists.
        if (snapshot.state == 6 && context.entry.kind == "episode" && offerRequested != context.intent) {
            offerRequested = context.intent
            background {
                val next = runCatching { controller.nextEpisode(context, snapshot) }.getOrNull()
                SwingUtilities.invokeLater {
                    if (playback !== current || next == null) return@invokeLater
                    offer = next
                    overlay.setNextEpisode("${I18n.tr("Siguiente episodio")} · T${next.season} E${next.episode}")
                }
            }
        }
    }

    private fun wakeOverlay() {
        // Shows every overlay part and restarts the idle countdown.
        overlay.components.forEach { it.isVisible = true }
        idle.restart()
    }

    private fun playbackFailed(message: String) {
        val current = playback ?: return
        overlay.setTitle(current.context.entry.name, I18n.tr(message))
        overlay.setRetry(true)
        // A failure in the preview slot is also shown on the live screen, where the overlay is not
        // visible.
        if (surface === preview) live.previewMessage(I18n.tr(message))
    }

    private fun startNextEpisode() {
        val next = offer ?: return
        // The offer is cleared before starting, so a second press does nothing.
        offer = null
        next.start(::resumePrompt) { _, _, _, _, _ -> }
    }

    private fun togglePause() {
        val snapshot = lastSnapshot ?: return
        // Asks to pause unless the snapshot already wants pause or is in state 4, in which case it
        // asks to resume. Nothing happens before the first snapshot.
        session.pause(!(snapshot.desiredPaused || snapshot.state == 4))
    }

    private fun toggleMute() {
        val snapshot = lastSnapshot ?: return
        val current = playback ?: return
        // A null `muted` counts as not muted, so the toggle mutes.
        session.mute(snapshot.muted != true, current.context.intent)
    }

    /** Plays the channel before or after the current one in the live list. */
    private fun zap(step: Int) {
        val current = liveRow ?: return
        // Only live playbacks zap. A film, or no playback at all, returns here.
        if (playback?.vod != false) return
        val rows = live.rows()
        val at = rows.indexOfFirst { it.row.index == current.row.index }
        // Rows follow the screen's current order. Stepping past either end finds no row and does
        // nothing, for example -1 from the first row.
        val target = rows.getOrNull(at + step) ?: return
        playLive(target)
    }

    private fun trackKey(): String? = playback?.context?.entry?.let(ClientTrackMemory::key)

    private fun showTracks(next: PlaybackTracks) {
        val current = playback ?: return
        if (next.playbackToken != current.context.intent) return
        // A remembered choice is applied only when this is the first non-empty track report for
        // the playback, so later reports do not undo a manual pick.
        val first = tracks.let { it == null || it.audio.isEmpty() && it.subtitles.isEmpty() }
        tracks = next
        overlay.setTracksAvailable(next.audio.size, next.subtitles.size)
        // The remembered choice for this title is applied once its tracks are known.
        val remembered = if (first) trackKey()?.let(trackMemory::get) else null
        if (remembered != null) {
            remembered.audio?.let { language -> next.audio.firstOrNull { it.language == language }?.let { session.selectAudio(it.id, next.playbackToken, next.revision) } }
            remembered.subtitles?.let { language ->
                val option = if (language == ClientTrackMemory.OFF) next.subtitles.firstOrNull { it.id < 0 } else next.subtitles.firstOrNull { it.language == language }
                option?.let { session.selectSubtitle(it.id, next.playbackToken, next.revision) }
            }
        }
    }

    private fun chooseTrack(anchor: JComponent, audio: Boolean) {
        val available = tracks ?: return
        val options = if (audio) available.audio else available.subtitles
        val selected = if (audio) available.selectedAudio else available.selectedSubtitle
        JPopupMenu().apply {
            options.forEach { option ->
                add(JMenuItem((if (option.id == selected) "✓ " else "") + option.label).apply {
                    addActionListener {
                        val key = trackKey()
                        if (audio) {
                            session.selectAudio(option.id, available.playbackToken, available.revision)
                            key?.let { trackMemory.rememberAudio(it, option.language) }
                        } else {
                            session.selectSubtitle(option.id, available.playbackToken, available.revision)
                            // Choosing a negative-id subtitle is remembered as `OFF`, and other
                            // choices are remembered by language.
                            key?.let { trackMemory.rememberSubtitles(it, if (option.id < 0) ClientTrackMemory.OFF else option.language) }
                        }
                    }
                })
            }
            ClientTheme.applyTheme(this)
            show(anchor, 0, anchor.height)
        }
    }

    // ---- Adult content ----

    private fun adultService(): AdultPinService? = runCatching { controller.adult }.getOrNull()

    private fun openAdultPin() {
        // When the service or its status cannot be reached, a message is shown and no dialog
        // opens.
        val service = adultService() ?: return JOptionPane.showMessageDialog(this, ADULT_PIN_UNAVAILABLE)
        val status = runCatching { service.status() }.getOrElse { return JOptionPane.showMessageDialog(this, ADULT_PIN_UNAVAILABLE) }
        AdultPinDialog.show(this, status,
            submit = { request, reply ->
                background {
                    val pin = request.takePin()
                    // A missing PIN fails without calling the service. The characters are wiped in
                    // `finally` whether the call returns or throws.
                    val success = pin != null && try {
                        when (request.action) {
                            AdultPinAction.CONFIGURE, AdultPinAction.CHANGE -> service.setPin(pin) { request.isAuthorized }
                            AdultPinAction.VERIFY -> service.verify(pin) { request.isAuthorized }
                            AdultPinAction.REMOVE -> service.remove { request.isAuthorized }
                        }
                    } finally {
                        pin?.fill('\u0000')
                    }
                    // The controller is told of the change and the fresh status is sent to the
                    // dialog. The views are reloaded once the dialog closes.
                    controller.adultChanged()
                    val next = runCatching { service.status() }.getOrNull()
                    SwingUtilities.invokeLater { reply(AdultPinReply(success, next)) }
                }
            },
            lock = { relockAdult() },
            currentEpoch = { service.authorizationEpoch },
            onClosed = { refreshViews() },
        )
    }

    private fun relockAdult() {
        // Locks the controller and withdraws the session's authorization, then reloads the shown
        // list so adult rows lock again.
        controller.lockAdult()
        session.invalidateAuthorization()
        refreshViews()
    }

    private fun refreshViews() {
        // Nothing is reloaded during shutdown, and an open episode list is left as it is.
        if (closing) return
        when (currentScreen) {
            "live" -> reloadLive()
            "vod" -> if (!vod.showingEpisodes) reloadVod()
        }
    }

    // ---- Settings ----

    private fun showSettings() {
        // Reopening settings from settings keeps the original return screen.
        if (currentScreen != "settings") settingsReturn = currentScreen
        show("settings")
    }

    /** Home is rendered again on the way back: web management jobs may have changed the lists meanwhile. */
    private fun leaveSettings() {
        show(settingsReturn)
        if (settingsReturn == "home") refreshHome()
    }

    private fun tiles(): List<SettingsTile> {
        // These checks run each time a tile's state is read, enabling list tiles only with a list
        // open or a catalog loaded.
        val listOpen = { controller.record != null }
        val loaded = { controller.catalog != null }
        return listOf(
            SettingsTile("Gestión de lista", GrnGlyph.LISTS, "Quitar la lista guardada actual", listOpen) {
                controller.record?.let { record ->
                    runCatching { controller.lists() }.onSuccess { state -> deleteList(record.id, state.revision) }
                }
            },
            SettingsTile("Gestión de datos", GrnGlyph.HISTORY, "Borrar Recientes TV o el progreso de películas y series") { manageData() },
            SettingsTile("Editar conexión", GrnGlyph.DOCUMENT, "Revisar el enlace o los datos Xtream de la lista actual", listOpen) {
                controller.record?.let { manageList(it.id) }
            },
            SettingsTile("Solucionar conexión", GrnGlyph.SIGNAL, "Comprobar la fuente de la lista actual", listOpen) { diagnose() },
            SettingsTile("Motor de reproducción", GrnGlyph.PLAY, "Estado del motor y carpeta de libVLC") { chooseEngine() },
            SettingsTile("PIN adultos", GrnGlyph.LOCK, "Configurar, verificar, cambiar o eliminar el PIN de adultos") { openAdultPin() },
            SettingsTile("Categorías visibles", GrnGlyph.TV, "Elegir qué categorías se muestran", loaded) { chooseCategories() },
            SettingsTile("Orden de canales", GrnGlyph.LISTS, "Ordenar los canales de Directos", loaded) { orderChannels() },
            SettingsTile("Apariencia", GrnGlyph.CONTRAST, "Tema claro u oscuro") { chooseAppearance(this) },
            SettingsTile("Color de acento", GrnGlyph.PALETTE, "Color de acento de GRN") { ClientAccent.choose(this, ::openEdition) },
            SettingsTile("Ayuda", GrnGlyph.HELP, "Cómo usar GRN Player") { ClientHelpDialog.show(this) },
            SettingsTile("Primeros pasos", GrnGlyph.INFO, "Guía rápida en tres pasos") {
                QuickStartDialog.show(this, ::chooseAppearance) { addList() }
            },
        )
    }

    private fun manageData() {
        val options = arrayOf(I18n.tr("Borrar Recientes TV"), I18n.tr("Borrar progreso"), I18n.tr("Cancelar"))
        val choice = JOptionPane.showOptionDialog(this, I18n.tr("Se conservan las listas y los favoritos. El borrado es irreversible."),
            I18n.tr("Gestión de datos"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2])
        // Cancelar, and closing the dialog, end here before any confirmation.
        if (choice !in 0..1) return
        if (!confirm(if (choice == 0) "¿Borrar Recientes TV de todas las listas?" else "¿Borrar el progreso de películas y series de todas las listas?")) return
        background {
            val result = runCatching { if (choice == 0) controller.clearRecents() else controller.clearProgress() }.getOrNull()
            SwingUtilities.invokeLater {
                // A failed call shows an error. A partial clear asks the user to try again, and a
                // full clear shows the removed count.
                settings.refresh(when {
                    result == null -> I18n.tr("No se pudo borrar el historial.")
                    result.cleared -> "${I18n.tr("Historial borrado")} (${result.removed})."
                    else -> I18n.tr("El borrado no terminó; vuelve a intentarlo.")
                })
            }
        }
    }

    private fun diagnose() {
        val record = controller.record ?: return
        val current = ConnectionForEditCurrent(controller, controller.sourceEpoch.get(), record.source)
        val source = record.source
        // File lists are checked at their private path, and network lists with their kind, address
        // and credentials.
        SourceDiagnosisDialog(this, background, current, editConnection = { manageList(record.id) }) { check ->
            if (source.kind == "file") SourceConnectionDoctor().diagnoseFile(java.nio.file.Path.of(source.privateFile), check)
            else SourceConnectionDoctor().diagnose(NetworkSource(source.kind, source.address, source.username, source.password), check)
        }.open()
    }

    private fun chooseEngine() {
        JOptionPane.showMessageDialog(this, I18n.tr(runtimeStatus.message), I18n.tr("Motor de reproducción"), JOptionPane.INFORMATION_MESSAGE)
        // The folder picker opens only when the runtime status allows choosing a folder.
        if (!runtimeStatus.selectionAllowed) return
        val picker = JFileChooser().apply {
            dialogTitle = I18n.tr("Carpeta de libVLC 3 de 64 bits")
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (picker.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) runtime.select(picker.selectedFile.toPath())
    }

    private fun chooseCategories() {
        val hidden = controller.hiddenCategories()
        // Category lists per section load on the background thread. Saving reports only a failure.
        CategoryVisibilityDialog.show(this, hidden, { section, reply ->
            background { val list = controller.allCategories(section); SwingUtilities.invokeLater { reply(list) } }
        }) { next ->
            if (!controller.saveHiddenCategories(next)) JOptionPane.showMessageDialog(this, I18n.tr("No se pudo guardar en este equipo."))
        }
    }

    private fun orderChannels() {
        val entries = controller.orderEntries()
        when (val result = ChannelOrderDialog.show(this, entries, controller.channelOrder() != null)) {
            is ChannelOrderDialog.Result.Saved -> controller.saveChannelOrder(result.keys)
            ChannelOrderDialog.Result.Reset -> controller.saveChannelOrder(null)
            null -> Unit
        }
    }

    private fun chooseAppearance(owner: java.awt.Window) {
        val options = arrayOf(I18n.tr("Oscura"), I18n.tr("Clara"), I18n.tr("Cancelar"))
        // The current theme is preselected. The choice is saved as a setting and takes effect on
        // the next start.
        val choice = JOptionPane.showOptionDialog(owner, I18n.tr("Elige la apariencia. Se aplicará al volver a abrir GRN Player."),
            I18n.tr("Apariencia"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
            options[if (ClientTheme.light) 1 else 0])
        if (choice !in 0..1) return
        JOptionPane.showMessageDialog(owner, I18n.tr(
            if (I18n.saveSetting("appearance", if (choice == 1) "light" else "dark")) "Apariencia guardada. Cierra y vuelve a abrir GRN Player para aplicarla."
            else "No se pudo guardar en este equipo."))
    }

    // ---- Web management and VPN ----

    private fun startCloud() {
        // This system property turns off both web sync and the VPN.
        if (System.getProperty("grn.cloud.disabled") == "true") return
        // Without a vault, PIN sync is off and every list counts as protected.
        val vault = runCatching { controller.vault }.getOrNull()
        sync = GrnManagementSync(
            lists = { runCatching { controller.lists().lists }.getOrNull() },
            onState = { state -> SwingUtilities.invokeLater { home.showSync(state.connected, state.checking, state.blocked); WebManagementDialog.update(state) } },
            executor = controller,
            onJob = { SwingUtilities.invokeLater { if (currentScreen == "home") refreshHome() } },
            pins = vault?.let { PinWebSync(it) { GrnAccount.device } },
            isPinProtected = { id -> vault?.isProtected(id) ?: true },
            pinRevision = { id -> vault?.revision(id) },
        ).also { it.start() }
        // If the VPN service cannot be built, `vpn` stays null and no VPN entries are added to any
        // screen.
        val service = runCatching {
            GrnVpnService(GrnAccount.device, GrnAccount.credentials, SavedListRegistry.windowsUserBase().resolve("vpn"), GrnAccount.appVersion,
                onStatus = VpnDialog::publish,
                clientFactory = { _, _ -> GrnAccount.client() },
                // Usarla aquí connects again to the same location, taking the VPN over.
                onInUse = { location, where ->
                    SwingUtilities.invokeLater { if (!closing && VpnDialog.confirmTakeover(this, where)) vpn?.connect(location, takeover = true) }
                })
        }.getOrNull()
        vpn = service
        if (service != null) {
            home.addBesideSettings(VpnDialog.entry { VpnDialog.open(this, service, runCatching { GrnAccount.device }.getOrNull()) })
            landing.vpnSlot.add(VpnDialog.entry { VpnDialog.open(this, service, runCatching { GrnAccount.device }.getOrNull()) })
            live.vpnSlot.add(VpnDialog.indicator())
            vod.vpnSlot.add(VpnDialog.indicator())
        }
    }

    fun showWebManagement() {
        val current = sync
        // Reactivation is offered only when a sync service exists.
        WebManagementDialog.show(this, current?.state, onSyncNow = { current?.request() },
            onReactivate = current?.let { sync -> { done -> sync.reactivate(done) } })
    }

    fun offerVpnInvitation() {
        lastInvitationCheck = System.currentTimeMillis()
        val service = vpn ?: return
        // The invitation dialog is skipped if the window began closing before the sharing state
        // arrived.
        service.sharing { sharing -> SwingUtilities.invokeLater { if (!closing) VpnDialog.offerInvitation(this, service, sharing, seenInvitations) } }
    }

    /**
     * `SYNOPSIS_SETTING` is the key for the synopsis-first choice read by `openTitle`.
     */
    private companion object {
        const val EDITION_PAGE = "https://valvitix.com"
        const val SYNOPSIS_SETTING = "synopsis_first"
        const val ADULT_PIN_UNAVAILABLE = "No se pudo acceder a la protección adulta."
    }
}
