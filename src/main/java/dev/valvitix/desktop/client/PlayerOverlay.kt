/*
 * PlayerOverlay builds two opaque Swing bars around the video and forwards every button, slider
 * and arrow-key action to the PlayerActions callback. The top bar holds back, title and options;
 * the bottom bar holds a progress row, the transport buttons and the sound controls. State flows
 * the other way through setMode, the other setters and update, which refresh visibility, enabled
 * state, icons, tooltips and accessible names from outside data such as a PlaybackSnapshot. The
 * updating flag is set only while update runs, so slider listeners can tell programmatic value
 * changes from user input. Left and right arrows move focus through the buttons in one fixed
 * order, skipping any that are hidden or disabled.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.LayoutManager
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.KeyStroke

internal class PlayerOverlay(private val actions: PlayerActions) {
    private val title: JLabel = Grn.heading("", 20f)
    private val subtitle = Grn.label("", 14f, Grn.muted)
    private val back = icon(GrnGlyph.BACK, "Volver") { actions.back() }
    private val previous = icon(GrnGlyph.PREVIOUS, "Canal anterior · RePág") { actions.previousChannel() }
    private val pause = icon(GrnGlyph.PAUSE, "Pausar · Espacio") { actions.togglePause() }
    private val next = icon(GrnGlyph.NEXT, "Canal siguiente · AvPág") { actions.nextChannel() }
    /**
     * Options, audio and subtitles pass the clicked button itself to their action; the other icon
     * callbacks ignore that argument.
     */
    private val options = icon(GrnGlyph.GEAR, "Opciones de reproducción") { actions.options(it) }
    private val audio = icon(GrnGlyph.AUDIO, "Audio") { actions.audio(it) }
    private val subtitles = icon(GrnGlyph.SUBTITLES, "Subtítulos") { actions.subtitles(it) }
    private val favorite = icon(GrnGlyph.STAR, "Añadir a favoritos") { actions.favorite() }
    /**
     * Read by iconColor to paint the star in the accent colour; only setFavorite changes it.
     */
    private var favoriteSelected = false
    private val minimize = icon(GrnGlyph.SHRINK, "Minimizar a la vista previa") { actions.minimize() }
    private val fullscreen = icon(GrnGlyph.EXPAND, "Pantalla completa · F11") { actions.fullscreen() }
    /**
     * Sends the inverse of the muted value from the last update rather than flipping local state;
     * muted itself only changes when the next snapshot arrives.
     */
    private val mute = icon(GrnGlyph.VOLUME, "Silenciar · M") { actions.mute(!muted) }
    private val nextEpisode = Grn.action("Siguiente episodio") { actions.nextEpisode() }.apply { isVisible = false }
    private val retry = Grn.primary("Reintentar") { actions.retry() }.apply {
        isVisible = false
        accessibleContext.accessibleDescription = "Vuelve a abrir el mismo contenido tras agotar la recuperación automática"
    }
    private val time = Grn.label("00:00", 14f, Grn.muted)
    private val duration = Grn.label("--:--", 14f, Grn.muted)
    /**
     * The range 0..1000 is thousandths of the duration: update scales the time into it, and the
     * listener divides by 1000 to send a fraction, e.g. 500 becomes 0.5.
     */
    private val seek = JSlider(0, 1000, 0).apply {
        isFocusable = true
        accessibleContext.accessibleName = "Posición de reproducción"
        accessibleContext.accessibleDescription = "Flechas para avanzar o retroceder en películas y episodios"
    }
    private val volume = JSlider(0, 100, 100).apply {
        preferredSize = Dimension(120, preferredSize.height)
        accessibleContext.accessibleName = "Volumen de cero a cien"
    }
    private val progressRow: JPanel
    /**
     * True only inside update, so the change listeners ignore the values update writes into the
     * sliders.
     */
    private var updating = false
    private var muted = false
    private var live = true

    val top: JPanel = solid(BorderLayout(12, 0)).apply {
        border = BorderFactory.createEmptyBorder(10, 16, 10, 20)
        add(back, BorderLayout.WEST)
        add(Grn.vertical(title, subtitle, gap = 2).apply {
            border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
        }, BorderLayout.CENTER)
        add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply { add(options); add(GrnMark(30)) }, BorderLayout.EAST)
    }
    val bottom: JPanel

    init {
        progressRow = Grn.transparent(BorderLayout(12, 0)).apply {
            add(time, BorderLayout.WEST); add(seek, BorderLayout.CENTER); add(duration, BorderLayout.EAST)
        }
        val main = Grn.transparent(FlowLayout(FlowLayout.CENTER, 10, 0)).apply {
            listOf(retry, previous, pause, next, nextEpisode, audio, subtitles, favorite, minimize, fullscreen)
                .forEach(::add)
        }
        val sound = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 6, 0)).apply { add(mute); add(volume) }
        bottom = solid(BorderLayout(0, 10)).apply {
            border = BorderFactory.createEmptyBorder(12, 20, 14, 20)
            add(progressRow, BorderLayout.NORTH)
            add(Grn.transparent(BorderLayout()).apply {
                add(main, BorderLayout.CENTER)
                add(sound, BorderLayout.EAST)
            }, BorderLayout.CENTER)
        }
        seek.addChangeListener { if (!updating && !seek.valueIsAdjusting && seek.isEnabled) actions.seek(seek.value / 1000.0) }
        volume.addChangeListener { if (!updating && !volume.valueIsAdjusting && volume.isEnabled) actions.volume(volume.value) }
        // Arrow-key focus order; retry and nextEpisode are listed even while hidden because move
        // filters out controls that are not showing.
        val order = listOf<JComponent>(back, options, retry, previous, pause, next, nextEpisode, audio, subtitles, favorite, minimize, fullscreen, mute)
        order.forEach {
            it.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "grn-next-control")
            it.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "grn-previous-control")
            it.actionMap.put("grn-next-control", move(order, it, 1))
            it.actionMap.put("grn-previous-control", move(order, it, -1))
        }
        // Start in live mode with no zapping or minimizing: previous, next, minimize and the
        // progress row are hidden, and favorite is shown.
        setMode(live = true, canZap = false, canMinimize = false)
    }

    val components: List<JComponent> get() = listOf(top, bottom)

    val primary: JComponent get() = pause

    /**
     * Returns whichever of previous or next holds focus, or null if neither does.
     */
    fun focusedZapButton(): JComponent? = listOf(previous, next).firstOrNull { it.isFocusOwner }

    fun focusBack(): Boolean = back.requestFocusInWindow()

    fun setMode(live: Boolean, canZap: Boolean, canMinimize: Boolean) {
        this.live = live
        // Zap buttons need both live mode and canZap, while the progress row appears only outside
        // live mode.
        previous.isVisible = live && canZap
        next.isVisible = live && canZap
        favorite.isVisible = live
        minimize.isVisible = canMinimize
        progressRow.isVisible = !live
        back.toolTipText = if (canMinimize) "Volver a Directos con la vista previa · Escape" else "Detener y volver · Escape"
        back.accessibleContext.accessibleName = back.toolTipText
    }

    fun setTitle(value: String, detail: String) {
        title.text = value
        subtitle.text = detail
        title.accessibleContext.accessibleName = value
    }

    fun setFavorite(selected: Boolean, enabled: Boolean) {
        favoriteSelected = selected
        favorite.isEnabled = enabled
        favorite.accessibleContext.accessibleName = if (selected) "Quitar de favoritos" else "Añadir a favoritos"
        favorite.toolTipText = favorite.accessibleContext.accessibleName
        favorite.repaint()
    }

    fun setFullscreen(active: Boolean) {
        fullscreen.icon = GrnIcon(if (active) GrnGlyph.SHRINK else GrnGlyph.EXPAND, 24) { iconColor(fullscreen) }
        fullscreen.toolTipText = if (active) "Salir de pantalla completa · F11" else "Pantalla completa · F11"
        fullscreen.accessibleContext.accessibleName = fullscreen.toolTipText
    }

    fun setNextEpisode(label: String?) {
        // A null label hides the button and restores the default text; revalidate because
        // visibility changes the row layout.
        nextEpisode.isVisible = label != null
        nextEpisode.text = label ?: "Siguiente episodio"
        bottom.revalidate()
    }

    fun setRetry(visible: Boolean) {
        // Returns early when nothing changes, so repeated calls cause no relayout or repaint.
        if (retry.isVisible == visible) return
        retry.isVisible = visible
        bottom.revalidate()
        bottom.repaint()
    }

    fun setTracksAvailable(audioCount: Int, subtitleCount: Int) {
        // Audio switching needs at least two tracks, while subtitles need just one, since they can
        // also be turned off.
        audio.isEnabled = audioCount > 1
        subtitles.isEnabled = subtitleCount > 0
    }

    /**
     * A null snapshot leaves pause, seek, volume and mute disabled, the icons in their unpaused,
     * unmuted form, and the duration at "--:--"; the time shows formatTime(0). The try/finally
     * clears updating even if formatTime throws.
     */
    fun update(snapshot: PlaybackSnapshot?, formatTime: (Long) -> String) {
        updating = true
        try {
            // State 4 counts as paused.
            val paused = snapshot?.let { it.desiredPaused || it.state == 4 } == true
            pause.icon = GrnIcon(if (paused) GrnGlyph.PLAY else GrnGlyph.PAUSE, 24) { iconColor(pause) }
            pause.accessibleContext.accessibleName = if (paused) "Reanudar · Espacio" else "Pausar · Espacio"
            pause.toolTipText = pause.accessibleContext.accessibleName
            // Pause is usable only with a positive playbackToken and a state from 1 to 4, or while
            // recovery is pending.
            pause.isEnabled = snapshot?.let {
                it.playbackToken > 0 && (it.state in 1..4 || it.recoveryPending)
            } == true
            val total = snapshot?.durationMillis ?: 0L
            seek.isEnabled = snapshot?.seekable == true && total > 0
            // Skipped while the user drags, so the thumb is not pulled away. E.g. 90 000 ms of 3
            // 600 000 gives 25; negative times clamp to 0 and times past the end to 1000.
            if (snapshot != null && total > 0 && !seek.valueIsAdjusting) {
                seek.value = ((snapshot.timeMillis.coerceAtLeast(0).toDouble() / total) * 1000).toInt().coerceIn(0, 1000)
            }
            time.text = formatTime(snapshot?.timeMillis ?: 0L)
            duration.text = if (total > 0) formatTime(total) else "--:--"
            seek.accessibleContext.accessibleDescription = "${time.text} / ${duration.text}"
            // Volume and mute are active only for a positive playbackToken in state 3 or 4; the !!
            // calls below rely on this check having ruled out null.
            val playback = snapshot != null && snapshot.playbackToken > 0 &&
                snapshot.state in 3..4
            volume.isEnabled = playback && snapshot!!.volumePercent >= 0
            // A negative volumePercent disables the slider and leaves its last value in place.
            if (snapshot != null && snapshot.volumePercent >= 0 && !volume.valueIsAdjusting) volume.value = snapshot.volumePercent.coerceIn(0, 100)
            // A null muted value disables the button, and muted then reads as false.
            mute.isEnabled = playback && snapshot!!.muted != null
            muted = snapshot?.muted == true
            mute.icon = GrnIcon(if (muted) GrnGlyph.MUTED else GrnGlyph.VOLUME, 24) { iconColor(mute) }
            mute.accessibleContext.accessibleName = if (muted) "Activar sonido · M" else "Silenciar · M"
            mute.toolTipText = mute.accessibleContext.accessibleName
        } finally {
            updating = false
        }
    }

    /**
     * Checks are ordered: disabled wins over everything, then a selected favorite, then keyboard
     * focus, otherwise the normal text colour.
     */
    private fun iconColor(button: AbstractButton): Color = when {
        !button.isEnabled -> Grn.muted
        button === favorite && favoriteSelected -> Grn.accent
        button.isFocusOwner -> Grn.accent
        else -> Grn.text
    }

    private fun icon(glyph: GrnGlyph, label: String, run: (JComponent) -> Unit): JButton {
        // lateinit lets the click lambda refer to the button it is being passed to; the lambda
        // runs only on a click, after the assignment.
        lateinit var button: JButton
        button = Grn.button("", ButtonStyle.ICON) { run(button) }
        button.icon = GrnIcon(glyph, 24) { iconColor(button) }
        button.toolTipText = label
        button.accessibleContext.accessibleName = label
        return button
    }

    // Moves focus to the next visible, enabled control in order, wrapping around.
    private fun move(order: List<JComponent>, from: JComponent, step: Int): AbstractAction =
        object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                val available = order.filter { it.isShowing && it.isEnabled }
                // If the source control is itself hidden or disabled, indexOf gives -1 and focus
                // does not move.
                val index = available.indexOf(from)
                if (index >= 0 && available.isNotEmpty()) {
                    // Adding size keeps the index non-negative: with 5 available controls, index 0
                    // and step -1 give (0 - 1 + 5) % 5 = 4, the last one.
                    available[(index + step + available.size) % available.size].requestFocusInWindow()
                }
            }
        }

    // Opaque bar with a one-pixel outline on the edge facing the video.
    private fun solid(layout: LayoutManager): JPanel = object : JPanel(layout) {
        // The custom client property marks these bars for Grn, and filling the background by hand
        // keeps them fully opaque over the video.
        init { isOpaque = true; background = Grn.background; putClientProperty(Grn.CUSTOM, true) }
        override fun paintComponent(g: Graphics) {
            g.color = Grn.background
            g.fillRect(0, 0, width, height)
            g.color = Grn.outline
            // For top the line is drawn on row height - 1; every other bar built here, namely
            // bottom, gets it on row 0.
            g.fillRect(0, if (this === top) height - 1 else 0, width, 1)
        }
    }
}
