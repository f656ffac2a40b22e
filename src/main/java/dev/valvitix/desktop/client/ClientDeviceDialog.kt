/*
 * Shows a modeless dialog with an installation identity and a device key that is drawn only while
 * the dialog has focus. show moves onto the event dispatch thread and passes the Windows identity
 * store and a capture guard into open. open builds the widgets, starts a SwingWorker to load the
 * identity, and enables the reveal button once DeviceDialogState accepts the result. Reveal asks
 * state.reveal with a lazily read web key and a protection check. The 20-second timer, focus loss,
 * Escape, the close button and window closing all hide the key through hideKey.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.cloud.CloudCredentialsStore
import dev.valvitix.desktop.client.cloud.GrnAccount
import dev.valvitix.desktop.client.identity.InstallationIdentity
import dev.valvitix.desktop.client.identity.InstallationIdentityStore

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleText
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.text.AttributeSet

/**
 * Diálogo con la ID de la instalación y la key del dispositivo, que solo se muestra
 * temporalmente y mientras la ventana tiene el foco.
 */
object ClientDeviceDialog {

    /**
     * Re-posts itself onto the event dispatch thread when called elsewhere, because open checks
     * that thread; an owner that is not displayable ends the call with no dialog.
     */
    fun show(owner: Window) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { show(owner) }
            return
        }
        if (!owner.isDisplayable) return
        // A new guard is made for each call and passed as the protect callback, so verifyExclusion
        // is run against this dialog each time a reveal is requested.
        val captureGuard = WindowsDialogCaptureGuard()
        open(owner, loader = { InstallationIdentityStore.forWindowsUser().get() }, protect = { captureGuard.verifyExclusion(it) })
    }

    // Se lee la credencial en el momento de revelar.
    internal fun cloudStore(): CloudCredentialsStore = GrnAccount.credentials

    /**
     * Reads the web key from the current cloud credentials on each call; it is used only inside
     * the supplier handed to state.reveal.
     */
    private fun webKey(): String = cloudStore().get().webKey

    /**
     * Must run on the event dispatch thread; loader runs on a worker thread, while protect runs on
     * the event dispatch thread when reveal is clicked. Returns the dialog already visible, with
     * loading started.
     */
    internal fun open(owner: Window, loader: () -> InstallationIdentity?, protect: (Window) -> Boolean): JDialog {
        check(SwingUtilities.isEventDispatchThread())
        val state = DeviceDialogState()
        val dialog = JDialog(owner, I18n.tr("Tu dispositivo"), Dialog.ModalityType.MODELESS)
        val mac = Grn.label("Cargando identidad…", 22f, Grn.text, true).apply { font = Font(Font.MONOSPACED, Font.BOLD, 22) }
        val status = Grn.wrap("La clave permanece oculta.", 14f)
        val reveal = Grn.action("Mostrar clave") {}
        // Stays disabled until the identity has loaded and state has accepted it; closeDialog
        // disables it again.
        reveal.isEnabled = false
        // The label text is only ever the mask; the key reaches the screen only through
        // paintComponent and reaches assistive technology only through the custom AccessibleText.
        val key = object : JLabel("••••••") {
            private var secretAccessibleContext: AccessibleContext? = null

            // La clave solo es legible mientras el diálogo tiene el foco.
            private fun readableSnapshot(): CharArray? = if (dialog.isFocused) state.paintingSnapshot() else null

            // Reports the key length without keeping the key, so a 12-character snapshot gives 12,
            // while an unfocused dialog or a null snapshot gives 0.
            private fun readableCount(): Int {
                val key = readableSnapshot() ?: return 0
                try {
                    return key.size
                } finally {
                    key.fill('\u0000')
                }
            }

            override fun getAccessibleContext(): AccessibleContext {
                // Built lazily once and then reused, so every later accessibleContext call returns
                // this focus-checked text view.
                if (secretAccessibleContext == null) secretAccessibleContext = object : AccessibleJLabel() {
                    override fun getAccessibleText(): AccessibleText = object : AccessibleText {
                        override fun getCharCount(): Int = readableCount()
                        // There is no caret or selection to report.
                        override fun getCaretPosition(): Int = -1
                        override fun getSelectionStart(): Int = -1
                        override fun getSelectionEnd(): Int = -1
                        override fun getSelectedText(): String? = null
                        override fun getCharacterAttribute(index: Int): AttributeSet? = null
                        override fun getAtIndex(part: Int, index: Int): String? = text(part, index, 0)
                        override fun getAfterIndex(part: Int, index: Int): String? = text(part, index, 1)
                        override fun getBeforeIndex(part: Int, index: Int): String? = text(part, index, -1)
                        // Assumes every character is as wide as '0' in the monospaced font. For
                        // index 3, with a 20-pixel '0' and a left inset of 16, the box starts at x
                        // 76.
                        override fun getCharacterBounds(index: Int): Rectangle? {
                            if (index !in 0 until readableCount()) return null
                            val metrics = getFontMetrics(font)
                            return Rectangle(
                                insets.left + index * metrics.charWidth('0'),
                                (height - metrics.height) / 2,
                                metrics.charWidth('0'),
                                metrics.height,
                            )
                        }
                        // Divides by the '0' width, kept at least 1 to avoid dividing by zero. The
                        // index is kept only if its box really contains the point; otherwise the
                        // result is -1.
                        override fun getIndexAtPoint(point: Point): Int =
                            ((point.x - insets.left) / getFontMetrics(font).charWidth('0').coerceAtLeast(1))
                                .takeIf { getCharacterBounds(it)?.contains(point) == true } ?: -1

                        // An index outside the snapshot gives null. CHARACTER returns the char at
                        // index plus offset, so asking after the last index gives null. WORD and
                        // SENTENCE return the whole key only for the at-index form.
                        private fun text(part: Int, index: Int, offset: Int): String? {
                            val key = readableSnapshot() ?: return null
                            try {
                                if (index !in key.indices) return null
                                return when (part) {
                                    AccessibleText.CHARACTER -> key.getOrNull(index + offset)?.toString()
                                    AccessibleText.WORD, AccessibleText.SENTENCE -> key.takeIf { offset == 0 }?.concatToString()
                                    else -> null
                                }
                            } finally {
                                // Se borra la copia de la clave.
                                key.fill('\u0000')
                            }
                        }
                    }
                }
                return secretAccessibleContext!!
            }

            override fun paintComponent(graphics: Graphics) {
                // Print painting and an unfocused dialog fall back to the ordinary label, which
                // paints only the mask.
                if (isPaintingForPrint || !dialog.isFocused) {
                    super.paintComponent(graphics)
                    return
                }
                val key = state.paintingSnapshot()
                // A null snapshot from state also paints the mask.
                if (key == null) {
                    super.paintComponent(graphics)
                    return
                }
                try {
                    // Draws on a copy of the Graphics so the caller's font and color stay
                    // unchanged; the text is centred vertically using the font height plus ascent.
                    val g = graphics.create()
                    try {
                        if (isOpaque) {
                            g.color = background
                            g.fillRect(0, 0, width, height)
                        }
                        g.font = font
                        g.color = foreground
                        g.drawChars(key, 0, key.size, insets.left, (height - g.fontMetrics.height) / 2 + g.fontMetrics.ascent)
                    } finally {
                        g.dispose()
                    }
                } finally {
                    // The array is cleared even if drawing throws.
                    key.fill('\u0000')
                }
            }
        }.apply {
            putClientProperty(Grn.CUSTOM, true)
            // Stops Swing from rendering the label text as HTML.
            putClientProperty("html.disable", true)
            font = Font(Font.MONOSPACED, Font.BOLD, 30)
            foreground = Grn.accent
            background = Grn.surface
            border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
            preferredSize = Dimension(260, 60)
            isOpaque = true
            accessibleContext.accessibleName = "Clave privada oculta"
        }
        // One-shot 20-second timer, restarted on each successful reveal; when it fires, the key is
        // hidden.
        val hideTimer = Timer(20_000, null).apply { isRepeats = false }
        val loadWorker = object : SwingWorker<InstallationIdentity?, Unit>() {
            // Any exception or linkage error from the loader becomes null, which done reports as
            // an unavailable identity.
            override fun doInBackground(): InstallationIdentity? =
                try {
                    loader()
                } catch (_: Exception) {
                    null
                } catch (_: LinkageError) {
                    null
                }

            override fun done() {
                // Results that arrive after close, disposal or cancellation are dropped, so a
                // closed dialog is never updated.
                if (state.closed || !dialog.isDisplayable || isCancelled) return
                val loaded = try { get() } catch (_: Exception) { null }
                if (loaded == null) {
                    status.text = "No se pudo acceder a la identidad."
                    mac.text = "Identidad no disponible"
                    return
                }
                // If state refuses the identity, the labels and the button are left as they are.
                if (state.acceptLoaded(loaded)) {
                    mac.text = loaded.mac
                    reveal.isEnabled = true
                }
            }
        }

        // Assigned right after hideKey is defined; every close path in the dialog goes through it.
        lateinit var closeDialog: () -> Unit
        // Stops the timer, clears the state and repaints so the mask replaces the key; each caller
        // sets its own status text.
        fun hideKey() {
            hideTimer.stop()
            state.hide()
            key.repaint()
            key.accessibleContext.accessibleName = "Clave privada oculta"
            reveal.text = "Mostrar clave"
        }
        // Hides the key before closing the state so nothing stays drawable, then cancels the load
        // and disposes the dialog.
        closeDialog = {
            hideKey()
            state.close()
            reveal.isEnabled = false
            loadWorker.cancel(true)
            dialog.dispose()
        }
        // Escape pressed anywhere in the focused dialog closes it.
        dialog.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeIdentity")
        dialog.rootPane.actionMap.put("closeIdentity", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) { closeDialog() }
        })
        hideTimer.addActionListener { hideKey(); status.text = "La clave permanece oculta." }
        reveal.addActionListener {
            // A second click hides the key. Otherwise state.reveal gets the current focus, the
            // lazily read web key, and a check that runs protect and tests focus again. If reveal
            // is refused, the key is forced hidden and an explanation is shown.
            if (state.revealed) { hideKey(); status.text = "La clave permanece oculta." }
            else if (state.reveal(dialog.isFocused, { webKey() }) { protect(dialog) && dialog.isFocused }) {
                reveal.text = "Ocultar clave"
                key.accessibleContext.accessibleName = "Clave privada visible temporalmente"
                status.text = "La clave se ocultará en unos segundos."
                key.repaint()
                hideTimer.restart()
            } else {
                hideKey()
                status.text = "No se puede mostrar la clave de forma privada en esta ventana."
            }
        }
        // Losing focus hides the key at once, matching the focus checks in painting and
        // accessibility.
        dialog.addWindowFocusListener(object : WindowAdapter() {
            override fun windowLostFocus(event: WindowEvent) { hideKey(); status.text = "La clave permanece oculta." }
        })
        // windowClosing runs the full close, and windowClosed repeats hide, state close and cancel
        // for disposal that does not go through closeDialog.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent) { closeDialog() }
            override fun windowClosed(event: WindowEvent) { hideKey(); state.close(); loadWorker.cancel(true) }
        })
        val backdrop = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 16, 24)
            add(
                Grn.vertical(
                    Grn.heading("Tu dispositivo", 22f),
                    Grn.wrap("Usa esta ID y esta key para gestionar tus listas en mediaportal.example.", 14f),
                    Grn.label("ID de la aplicación", 13f, Grn.muted),
                    mac,
                    Grn.label("Identificador lógico · No corresponde al adaptador de red", 12f, Grn.muted),
                    Grn.label("Key del dispositivo", 13f, Grn.muted),
                    Grn.transparent(FlowLayout(FlowLayout.LEADING, 0, 0)).apply { add(key) },
                    status,
                    gap = 8,
                ),
                BorderLayout.NORTH,
            )
            add(Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 12)).apply { add(reveal); add(Grn.quiet("Cerrar") { closeDialog() }) }, BorderLayout.SOUTH)
        }
        // The title-bar close is left to windowClosing, so it also runs closeDialog.
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.contentPane = backdrop
        ClientTheme.applyTheme(backdrop)
        dialog.setSize(480, 470)
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
        // The worker starts only after the dialog is shown, so done finds it displayable unless it
        // has since been closed.
        loadWorker.execute()
        return dialog
    }
}
