/*
 * Builds a Swing window that lets the user pick one local file and play it through a VlcSession
 * that draws on a black Canvas. Session callbacks are posted to the event thread with invokeLater,
 * into render and showFailure, which update the status text and turn the pause and stop buttons on
 * or off by state code. Every close path (button, title bar, Escape) goes through requestClose.
 * requestClose sets closeRequested, after which opening, rendering and failure display do nothing.
 * The frame is disposed only once the session reports a clean close.
 */
package dev.valvitix.desktop.proof

import java.awt.BorderLayout
import java.awt.Canvas
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class ProofWindow : JFrame("GRN · Prueba local de vídeo") {
    /**
     * Heavyweight surface handed to VideoHandle.prepare; it is kept out of focus so keystrokes
     * reach the Swing controls.
     */
    private val video = Canvas().apply {
        background = Color.BLACK
        preferredSize = Dimension(800, 450)
        isFocusable = false
        accessibleContext.accessibleName = "Vídeo del archivo local"
    }
    private val status = JLabel("Selecciona un archivo local propio. Aún no se ha reproducido vídeo.")
    private val position = JLabel("Tiempo: —")
    private val openButton = JButton("Abrir archivo").apply { mnemonic = KeyEvent.VK_A }
    private val pauseButton = JButton("Pausar").apply { mnemonic = KeyEvent.VK_P; isEnabled = false }
    private val stopButton = JButton("Detener").apply { mnemonic = KeyEvent.VK_D; isEnabled = false }
    private val closeButton = JButton("Cerrar").apply { mnemonic = KeyEvent.VK_C }
    /**
     * Flipped by the pause button before each request and then overwritten by render from the
     * reported state, so a missed toggle corrects itself.
     */
    private var paused = false
    /**
     * Latch that is never reset: once true, chooseLocalFile, render, showFailure and requestClose
     * all return at once.
     */
    private var closeRequested = false

    /**
     * Assigned last in init; the listeners registered earlier only read it when events fire, after
     * construction has finished.
     */
    private lateinit var session: VlcSession

    init {
        // The title bar close must not tear the frame down directly, because the native session
        // may still be using the canvas; windowClosing routes to requestClose instead.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        minimumSize = Dimension(640, 480)
        contentPane.layout = BorderLayout(12, 12)
        contentPane.add(JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(12, 14, 0, 14)
            add(JLabel("GRN Player · Motor experimental"), BorderLayout.NORTH)
            add(JLabel("Archivo local · libVLC externo · Sin lista ni proveedor por defecto"), BorderLayout.SOUTH)
        }, BorderLayout.NORTH)
        contentPane.add(video, BorderLayout.CENTER)
        contentPane.add(JPanel(BorderLayout(8, 8)).apply {
            border = BorderFactory.createEmptyBorder(0, 14, 14, 14)
            add(JPanel(FlowLayout(FlowLayout.LEADING, 10, 0)).apply {
                add(openButton); add(pauseButton); add(stopButton); add(closeButton)
            }, BorderLayout.NORTH)
            add(status, BorderLayout.CENTER)
            add(position, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
        openButton.addActionListener { chooseLocalFile() }
        pauseButton.addActionListener { paused = !paused; session.pause(paused) }
        stopButton.addActionListener { session.stop() }
        closeButton.addActionListener { requestClose() }
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) = requestClose()
        })
        // Escape anywhere in the focused window takes the same close path as the button.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-proof")
        rootPane.actionMap.put("close-proof", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) = requestClose()
        })
        // Pack first so that centring uses the real laid-out size.
        pack()
        setLocationRelativeTo(null)
        // Both callbacks hop to the event thread before touching Swing components.
        session = VlcSession(
            { snapshot -> SwingUtilities.invokeLater { render(snapshot) } },
            { failure -> SwingUtilities.invokeLater { showFailure(failure) } },
        )
    }

    private fun chooseLocalFile() {
        if (closeRequested) return
        val picker = JFileChooser().apply {
            dialogTitle = "Selecciona un vídeo local propio"
            fileSelectionMode = JFileChooser.FILES_ONLY
            isMultiSelectionEnabled = false
        }
        // A cancelled or failed dialog leaves the window unchanged.
        if (picker.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return
        try {
            val handle = VideoHandle.prepare(video)
            status.text = "Abriendo el archivo local…"
            session.open(picker.selectedFile.toPath(), handle)
        } catch (failure: ProofFailure) {
            showFailure(failure.code)
        } catch (_: Exception) {
            showFailure(ProofError.WINDOW)
        } catch (_: LinkageError) {
            showFailure(ProofError.LOAD)
        }
    }

    private fun render(snapshot: PlaybackSnapshot) {
        if (closeRequested) return
        // Codes 0 to 7 each get a label, and any other value shows as unknown rather than failing.
        val state = when (snapshot.state) {
            0 -> "Sin medio"
            1 -> "Abriendo"
            2 -> "Cargando"
            3 -> "Reproduciendo"
            4 -> "En pausa"
            5 -> "Detenido"
            6 -> "Finalizado"
            7 -> "Error de reproducción"
            else -> "Estado desconocido"
        }
        status.text = state + " · Comprueba imagen y audio; este estado no los valida."
        val evidence = snapshot.evidence
        // Negative times clamp to 0 and integer division truncates, so 2999 ms shows "2 s" and -5
        // ms shows "0 s".
        position.text = "Tiempo: ${snapshot.timeMillis.coerceAtLeast(0) / 1000} s" +
            if (evidence == null) " · Estadísticas no disponibles" else
                " · Vídeo dec./presentado: ${evidence.decodedVideo}/${evidence.displayedPictures} · " +
                    "Audio dec./buffers: ${evidence.decodedAudio}/${evidence.playedAudioBuffers}"
        // Resyncing here makes the next pause click send the opposite of the real state.
        paused = snapshot.state == 4
        pauseButton.text = if (paused) "Reanudar" else "Pausar"
        // Pause works only while playing or paused (3, 4); stop also covers opening and loading (1
        // to 4).
        pauseButton.isEnabled = snapshot.state in setOf(3, 4)
        stopButton.isEnabled = snapshot.state in setOf(1, 2, 3, 4)
    }

    private fun showFailure(failure: ProofError) {
        if (closeRequested) return
        status.text = failure.message
        // The open button stays enabled so another file can be tried.
        pauseButton.isEnabled = false
        stopButton.isEnabled = false
    }

    private fun requestClose() {
        if (closeRequested) return
        closeRequested = true
        openButton.isEnabled = false
        pauseButton.isEnabled = false
        stopButton.isEnabled = false
        closeButton.isEnabled = false
        status.text = "Cerrando el motor antes de liberar la ventana…"
        // On an unclean close every button stays disabled and closeRequested stays true, so the
        // frame is intentionally left open with nothing further to do.
        session.close { clean ->
            SwingUtilities.invokeLater {
                if (clean) dispose() else status.text =
                    "El cierre nativo no se confirmó; la ventana permanece para conservar el handle."
            }
        }
    }
}
