/*
 * Runs a playback smoke check: the fixture opens in a VlcSession drawn on the canvas, and the
 * highest decode and output counters seen are kept until all four are above zero. A session error,
 * closing the window, a failed open or 25 seconds without success count as failure. Every path
 * ends in finish, which acts once, closes the session and exits with 0 or 1 only after a clean
 * close.
 */
package dev.valvitix.desktop.proof

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.system.exitProcess

internal class FixtureSmokeWindow(
    private val fixture: Path,
) : JFrame("GRN · Fixture local de desarrollo") {

    private val canvas = Canvas().apply {
        background = Color.BLACK
        preferredSize = Dimension(640, 360)
    }
    private val label = JLabel(
        "Comprobando contadores de decodificación y salida; sin validar observación audiovisual",
    )
    private lateinit var session: VlcSession
    private var closing = false
    private var best = PlaybackEvidence(0, 0, 0, 0)
    /**
     * A Swing timer, so the failure runs on the event thread; it fires once and is started only
     * after open returns.
     */
    private val timeout = Timer(25_000) { finish(false) }.apply { isRepeats = false }

    init {
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        add(canvas, BorderLayout.CENTER)
        add(label, BorderLayout.SOUTH)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) = finish(false)
        })
        pack()
        setLocationRelativeTo(null)
        session = VlcSession(
            { snapshot ->
                SwingUtilities.invokeLater {
                    // Runs on the event thread through invokeLater, and snapshots that arrive
                    // after finish has begun are dropped.
                    if (closing) return@invokeLater
                    // Each counter keeps its maximum, so video 3 followed by 1 still reads 3.
                    snapshot.evidence?.let { evidence ->
                        best = PlaybackEvidence(
                            maxOf(best.decodedVideo, evidence.decodedVideo),
                            maxOf(best.displayedPictures, evidence.displayedPictures),
                            maxOf(best.decodedAudio, evidence.decodedAudio),
                            maxOf(best.playedAudioBuffers, evidence.playedAudioBuffers),
                        )
                        label.text = "Video ${best.decodedVideo}/${best.displayedPictures} · " +
                            "Audio ${best.decodedAudio}/${best.playedAudioBuffers}"
                        if (best.decodedVideo > 0 && best.displayedPictures > 0 &&
                            best.decodedAudio > 0 && best.playedAudioBuffers > 0
                        ) finish(true)
                    }
                }
            },
            { _ -> SwingUtilities.invokeLater { finish(false) } },
        )
    }

    fun start() {
        isVisible = true
        // LinkageError is caught as well, so a native library that cannot link still ends in
        // finish.
        try { session.open(fixture, VideoHandle.prepare(canvas)); timeout.start() }
        catch (_: Exception) { finish(false) } catch (_: LinkageError) { finish(false) }
    }

    private fun finish(countersPassed: Boolean) {
        // If the close was not clean, closing stays true, so the window stays open and later calls
        // do nothing.
        if (closing) return
        closing = true
        timeout.stop()
        session.close { clean -> SwingUtilities.invokeLater {
            println(
                "SMOKE counters video=${best.decodedVideo} displayed=${best.displayedPictures} " +
                    "audio=${best.decodedAudio} buffers=${best.playedAudioBuffers}",
            )
            println("SMOKE cleanup=$clean observed_canvas=false audible_audio=false")
            if (clean) { dispose(); exitProcess(if (countersPassed) 0 else 1) }
            else label.text = "Cierre nativo incierto; superficie conservada."
        } }
    }
}
