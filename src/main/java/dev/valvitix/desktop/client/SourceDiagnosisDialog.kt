/*
 * Runs a source check in the background and shows its outcome in a modal dialog. `open` calls
 * `beginCheck`, which hands `diagnose` to the worker, then posts the result back to the Swing
 * thread with `invokeLater`. `cancelled` is shared with the worker thread and is never cleared, so
 * a closed dialog cannot start or show another check. `current()` is checked before a check
 * starts, when its result arrives, and before copy or edit act, so results for a list that has
 * since changed are dropped.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * `diagnose` gets a callback that throws `CancellationException` once the dialog is closed or the
 * worker is interrupted. `copyReport` defaults to the system clipboard. A null `editConnection`
 * hides the edit button and gives a narrower dialog.
 */
class SourceDiagnosisDialog(
    owner: JFrame, private val worker: ExecutorService, private val current: () -> Boolean,
    private val copyReport: (String) -> Unit = { text ->
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    },
    private val editConnection: (() -> Unit)? = null, private val diagnose: (() -> Unit) -> SourceDiagnosisResult,
) : JDialog(owner, "Solucionar conexión", true) {
    // This is set by `dispose` and read from the worker thread, which is why it is atomic. Nothing
    // resets it, so `open` and `beginCheck` return early for a dialog that has been closed.
    private val cancelled = AtomicBoolean(false)
    private val result = JTextArea("Comprobando la fuente de la lista actual…").apply {
        isEditable = false; lineWrap = true; wrapStyleWord = true; accessibleContext.accessibleName = "Resultado de la comprobación"
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }
    private val progress = JProgressBar().apply { isIndeterminate = true; accessibleContext.accessibleName = "Comprobación en curso" }
    private val close = JButton("Cancelar")
    private val retry = JButton("Reintentar").apply {
        isEnabled = false; mnemonic = KeyEvent.VK_R
        accessibleContext.accessibleDescription = "Repetir la comprobación de esta lista sin actualizar el catálogo."
    }
    // This is non-null only after a check whose result arrived while the list was still current.
    // The copy action reads it.
    private var lastResult: SourceDiagnosisResult? = null
    private val edit = JButton("Editar conexión").apply { isVisible = editConnection != null; isEnabled = false; mnemonic = KeyEvent.VK_E }
    private val copy = JButton("Copiar diagnóstico").apply {
        isEnabled = false; mnemonic = KeyEvent.VK_C
        accessibleContext.accessibleDescription = "Copiar sólo el resultado, sin enlaces, credenciales, rutas ni identidad del dispositivo."
    }

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE
        layout = BorderLayout(12, 12)
        add(JPanel(BorderLayout(8, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 0, 12)
            add(JLabel("No cambia tu lista ni comprueba la reproducción."), BorderLayout.NORTH)
            add(JScrollPane(result), BorderLayout.CENTER); add(progress, BorderLayout.SOUTH)
        }, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.TRAILING)).apply { add(edit); add(retry); add(copy); add(close) }, BorderLayout.SOUTH)
        // Disposing first closes this dialog and sets `cancelled` before the connection editor is
        // opened.
        edit.addActionListener { if (!checking && !cancelled.get() && current()) { dispose(); editConnection?.invoke() } }
        retry.addActionListener { beginCheck() }
        // Currency is checked again at click time. If the list has changed, the stored result is
        // cleared and copy and retry are disabled, so a report for another list is never copied.
        copy.addActionListener { val diagnosis = lastResult ?: return@addActionListener
            if (cancelled.get() || checking || !current()) {
                copy.isEnabled = false
                retry.isEnabled = false
                lastResult = null
                result.text = "La lista ha cambiado. Vuelve a abrir esta comprobación."
                return@addActionListener
            }
            // If `copyReport` throws, the error is caught and a retry hint replaces the
            // confirmation.
            result.text = try {
                copyReport(diagnosis.safeReport())
                "${diagnosis.userMessage()}\n\nDiagnóstico copiado."
            } catch (_: Exception) {
                "${diagnosis.userMessage()}\n\nNo se pudo copiar el diagnóstico. Vuelve a intentarlo."
            }
            result.caretPosition = 0 }
        close.addActionListener { dispose() }
        // Escape closes the dialog from any focused component and goes through the overridden
        // `dispose`.
        rootPane.registerKeyboardAction({ dispose() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        addWindowListener(object : WindowAdapter() { override fun windowClosed(event: WindowEvent) = cancelled.set(true) })
        // Without an edit action the dialog is 560×300 with a 480 minimum width. With one it is
        // 700 wide with a 640 minimum, to fit the extra button.
        minimumSize = Dimension(if (editConnection == null) 480 else 640, 260); setSize(if (editConnection == null) 560 else 700, 300)
        setLocationRelativeTo(owner); rootPane.defaultButton = close; ClientTheme.applyTheme(contentPane)
    }

    // The check has to start before `isVisible` is set, because showing a modal dialog blocks this
    // call until the dialog closes.
    fun open() { if (cancelled.get()) return; beginCheck(); isVisible = true }

    // This is read and written only on the Swing thread. It stops retry from starting a second
    // check while one is running.
    private var checking = false

    private fun beginCheck() {
        if (checking || cancelled.get()) return
        // For a list that is no longer current, nothing is submitted. The dialog only shows the
        // stale-list message and the `Cerrar` label.
        if (!current()) {
            retry.isEnabled = false
            copy.isEnabled = false
            edit.isEnabled = false
            lastResult = null
            progress.isVisible = false
            close.text = "Cerrar"
            result.text = "La lista ha cambiado. Vuelve a abrir esta comprobación."
            return
        }
        checking = true
        retry.isEnabled = false
        copy.isEnabled = false
        edit.isEnabled = false
        lastResult = null
        progress.isVisible = true
        close.text = "Cancelar"
        result.text = "Comprobando la fuente de la lista actual…"
        // `diagnose` runs on the worker so that network or file access does not block the Swing
        // thread.
        worker.submit {
            // The callback passed to diagnose aborts the check once the dialog is closed or the worker is interrupted.
            val (diagnosis, fallback) = try { diagnose { if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException() } to null }
            catch (_: CancellationException) { null to null }
            catch (_: Exception) { null to "No se pudo completar la comprobación. Puedes volver a intentarlo." }
            // The message is null only after cancellation, when both `diagnosis` and `fallback`
            // are null.
            val message = diagnosis?.userMessage() ?: fallback
            // Results are applied only while the dialog is still open and not cancelled. Otherwise
            // they are discarded.
            SwingUtilities.invokeLater { if (!cancelled.get() && isDisplayable) {
                checking = false; progress.isVisible = false; close.text = "Cerrar"
                // After an interrupt, `message` is null, so `valid` is false and retry stays off.
                // After an exception, `message` is the fallback text and `valid` is true, so retry
                // is enabled, but `diagnosis` is null, so copy stays off.
                val valid = current() && message != null
                retry.isEnabled = valid; edit.isEnabled = valid && editConnection != null; lastResult = if (valid) diagnosis else null; copy.isEnabled = lastResult != null
                result.text = if (valid) message else "La lista ha cambiado o la comprobación se ha cancelado. Vuelve a abrirla."
                result.caretPosition = 0 } }
        }
    }

    // Setting the flag before closing makes a running worker's callback throw at its next call,
    // and makes any pending `invokeLater` skip its update.
    override fun dispose() { cancelled.set(true); super.dispose() }
}
