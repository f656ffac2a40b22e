/*
 * Builds and shows a modeless Swing dialog for setting, checking, changing or removing a PIN that
 * gates adult content, and for relocking it. Each button goes through dispatch, which checks the
 * typed digits, wraps them in an AdultPinRequest held as the single pending request, and passes it
 * to the caller's submit callback. The reply is applied on the event thread only if that same
 * request is still pending and the dialog is still open. A local status snapshot is checked
 * against currentEpoch() before each action and on each reply, and any mismatch makes it locked.
 * Losing focus to a window outside the owner chain always relocks; closing or a submit failure
 * cancels the pending request and calls lock() only if one was in flight.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.adult.AdultPinStatus
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

internal object AdultPinDialog {
    fun show(
        owner: Window,
        initialStatus: AdultPinStatus,
        submit: (AdultPinRequest, (AdultPinReply) -> Unit) -> Unit,
        lock: () -> Unit,
        currentEpoch: () -> Long,
        onClosed: () -> Unit = {},
    ): JDialog {
        // Components and the local state are changed without synchronization, so show must run on
        // the event dispatch thread; check throws IllegalStateException otherwise.
        check(SwingUtilities.isEventDispatchThread())
        val dialog = JDialog(owner, "Protección de contenido adulto", Dialog.ModalityType.MODELESS)
        val closed = AtomicBoolean(false)
        val pending = AtomicReference<AdultPinRequest?>()
        // A status from another epoch can't vouch for unlocked, so the dialog starts locked but
        // stamped with the current epoch: initial epoch 3 with current epoch 5 gives
        // unlocked=false, epoch 5.
        var currentStatus = if (initialStatus.authorizationEpoch == currentEpoch()) initialStatus else {
            initialStatus.copy(unlocked = false, authorizationEpoch = currentEpoch())
        }
        val status = JLabel("El resto del catálogo sigue accesible.")
        fun field() = JPasswordField().apply { accessibleContext.accessibleName = "PIN de cuatro a ocho dígitos" }
        val pin = field()
        val confirmation = field().apply { accessibleContext.accessibleName = "Confirmar PIN" }
        val consent = JCheckBox("Confirmo que quiero eliminar el PIN configurado")
        val configure = JButton("Configurar PIN")
        val verify = JButton("Desbloquear adultos")
        val change = JButton("Cambiar PIN")
        val remove = JButton("Eliminar PIN")
        val relock = JButton("Bloquear adultos")

        // While a request is in flight every input is disabled except relock, which stays usable
        // so the request can still be aborted; remove also needs the consent box ticked.
        fun refresh() {
            val busy = pending.get() != null
            configure.isEnabled = !busy && !currentStatus.configured
            verify.isEnabled = !busy && currentStatus.configured && !currentStatus.unlocked
            change.isEnabled = !busy && currentStatus.configured && currentStatus.unlocked
            remove.isEnabled = !busy && currentStatus.configured && currentStatus.unlocked && consent.isSelected
            relock.isEnabled = currentStatus.unlocked || busy
            pin.isEnabled = !busy
            confirmation.isEnabled = !busy
            consent.isEnabled = !busy
        }
        fun clearFields() { pin.text = ""; confirmation.text = "" }
        // Clearing the slot atomically makes a late reply fail the identity check in the reply
        // handler; with revoke, lock() is called only if a request was actually pending.
        fun cancelPending(revoke: Boolean) {
            val request = pending.getAndSet(null)
            request?.cancel()
            clearFields()
            if (revoke && request != null) { lock(); currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()) }
        }
        // compareAndSet makes close run once whether it comes from Escape, the Close button or
        // windowClosing, so onClosed fires a single time.
        fun close() {
            if (!closed.compareAndSet(false, true)) return
            cancelPending(revoke = true); dialog.dispose(); onClosed()
        }
        fun dispatch(action: AdultPinAction) {
            // Only one request at a time: clicks while one is pending, or after closing, are
            // ignored.
            if (closed.get() || pending.get() != null) return
            // If the epoch moved since the snapshot was taken, the snapshot is treated as locked
            // before the action's preconditions are checked below.
            if (currentStatus.authorizationEpoch != currentEpoch()) {
                currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch())
                status.text = "El contenido adulto está bloqueado."
                refresh()
            }
            // Mirrors the enable rules in refresh, so a direct call can't configure over an
            // existing PIN, verify with none, or change or remove while locked; && binds tighter
            // than || here.
            if (action == AdultPinAction.CONFIGURE && currentStatus.configured || action == AdultPinAction.VERIFY && !currentStatus.configured || action in setOf(AdultPinAction.CHANGE, AdultPinAction.REMOVE) && !currentStatus.unlocked) return
            // Remove sends an empty buffer and skips the digit check; for the others "1234"
            // passes, while "123" or "12a4" is rejected.
            val characters = if (action == AdultPinAction.REMOVE) CharArray(0) else pin.password
            val confirm = confirmation.password
            // Set once the buffer is handed to the request, so the finally block leaves it intact.
            var transferred = false
            try {
                val valid = characters.size in 4..8 && characters.all { it in '0'..'9' }
                if (action != AdultPinAction.REMOVE && !valid) { status.text = "Introduce un PIN de cuatro a ocho dígitos."; return }
                if (action in setOf(AdultPinAction.CONFIGURE, AdultPinAction.CHANGE) && !characters.contentEquals(confirm)) { status.text = "Los PIN no coinciden."; return }
                if (action == AdultPinAction.REMOVE && (!currentStatus.unlocked || !consent.isSelected)) return
                lateinit var request: AdultPinRequest
                // lateinit lets the lambda refer to the request itself: it returns true only while
                // the dialog is open and this request is still the pending one.
                request = AdultPinRequest(action, currentStatus.authorizationEpoch, characters) { !closed.get() && pending.get() === request }
                pending.set(request); transferred = true; clearFields(); refresh(); status.text = "Comprobando la protección…"
                try {
                    submit(request) { reply ->
                        SwingUtilities.invokeLater {
                            // Replies from a closed dialog, a cancelled request or a request that
                            // is no longer pending are dropped.
                            if (closed.get() || pending.get() !== request || !request.isAuthorized) return@invokeLater
                            pending.set(null); request.cancel(); clearFields(); consent.isSelected = false
                            val next = reply.status
                            // A reply stamped with an epoch other than the current one is
                            // discarded, and the dialog shows a locked state instead of the
                            // reply's status.
                            next?.let { if (it.authorizationEpoch != currentEpoch()) { currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()); status.text = "La protección ha cambiado. El contenido adulto está bloqueado."; refresh(); return@invokeLater } }
                            // A missing status leaves the state unknown, so lock() is called and
                            // the snapshot is marked locked.
                            if (next != null) currentStatus = next else { lock(); currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()) }
                            status.text = when {
                                next == null -> "No se pudo acceder a la protección adulta."
                                !reply.success -> "No se pudo completar la acción. Comprueba el PIN o vuelve a intentarlo más tarde."
                                action == AdultPinAction.VERIFY && next.unlocked -> "Adultos desbloqueados en esta sesión."
                                action == AdultPinAction.VERIFY -> "El contenido adulto está bloqueado."
                                action == AdultPinAction.REMOVE -> "PIN eliminado. El contenido adulto permanece bloqueado."
                                else -> "PIN guardado. Desbloquea adultos con el PIN cuando lo necesites."
                            }
                            refresh()
                        }
                    }
                } catch (_: Exception) {
                    // If submit throws, the request is still pending, so cancelPending calls
                    // lock() before the error is shown.
                    cancelPending(revoke = true); currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()); status.text = "No se pudo completar la acción."; refresh()
                }
            } finally {
                // Wipe the PIN buffers unless the entered PIN now belongs to the request.
                if (!transferred) characters.fill('\u0000'); confirm.fill('\u0000')
            }
        }

        configure.addActionListener { dispatch(AdultPinAction.CONFIGURE) }
        verify.addActionListener { dispatch(AdultPinAction.VERIFY) }
        change.addActionListener { dispatch(AdultPinAction.CHANGE) }
        remove.addActionListener { dispatch(AdultPinAction.REMOVE) }
        // Cancels without revoke because lock() is called directly right after, so it runs once.
        relock.addActionListener { cancelPending(revoke = false); lock(); currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()); status.text = "El contenido adulto está bloqueado."; refresh() }
        // Enter in the PIN field verifies when that is allowed; otherwise, when setting or
        // changing a PIN, it moves focus to the confirmation field.
        pin.addActionListener { if (verify.isEnabled) verify.doClick() else if (configure.isEnabled || change.isEnabled) confirmation.requestFocusInWindow() }
        confirmation.addActionListener { if (configure.isEnabled) configure.doClick() else if (change.isEnabled) change.doClick() }
        consent.addActionListener { refresh() }
        // Focus moving to the owner or to a window in its owner chain keeps the session; moving
        // anywhere else, or to no window at all, cancels and relocks.
        dialog.addWindowFocusListener(object : WindowFocusListener { override fun windowGainedFocus(event: WindowEvent?) = Unit; override fun windowLostFocus(event: WindowEvent?) {
            if (closed.get() || belongsToOwner(event?.oppositeWindow, owner)) return
            cancelPending(revoke = true); lock(); currentStatus = currentStatus.copy(unlocked = false, authorizationEpoch = currentEpoch()); refresh()
        } })
        // windowClosed cancels with revoke and clears fields again, which also covers a disposal
        // that did not go through close().
        dialog.addWindowListener(object : WindowAdapter() { override fun windowClosing(event: WindowEvent?) = close(); override fun windowClosed(event: WindowEvent?) { cancelPending(revoke = true); clearFields() } })
        // Escape is bound for the whole window, so it closes through the same idempotent path as
        // the buttons.
        dialog.rootPane.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "closePin")
        dialog.rootPane.actionMap.put("closePin", object : AbstractAction() { override fun actionPerformed(event: ActionEvent?) = close() })

        val panel = JPanel(GridLayout(0, 1, 0, 8))
        panel.add(JLabel("PIN exclusivo de adultos · No bloquea el resto del catálogo"))
        panel.add(JLabel("PIN")); panel.add(pin); panel.add(JLabel("Confirmación para configurar o cambiar")); panel.add(confirmation); panel.add(consent); panel.add(status)
        val actions = JPanel(GridLayout(0, 2, 8, 8)); actions.add(configure); actions.add(verify); actions.add(change); actions.add(remove); actions.add(relock); actions.add(JButton("Cerrar").apply { addActionListener { close() } })
        refresh()
        dialog.contentPane = JPanel(BorderLayout(0, 16)).apply { border = BorderFactory.createEmptyBorder(16, 16, 16, 16); add(panel, BorderLayout.CENTER); add(actions, BorderLayout.SOUTH) }
        // Disables the default close so the title-bar button only acts through windowClosing and
        // close.
        dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
        ClientTheme.applyTheme(dialog.contentPane)
        dialog.pack(); dialog.setLocationRelativeTo(owner); dialog.isVisible = true
        // Initial focus is deferred until the dialog is showing and is skipped if it has already
        // closed or lacks focus.
        SwingUtilities.invokeLater { if (!closed.get() && dialog.isShowing && dialog.isFocused) pin.requestFocusInWindow() }
        return dialog
    }

    /**
     * Walks up from window through its owners and returns true if owner is met, the window itself
     * included; null returns false.
     */
    fun belongsToOwner(window: Window?, owner: Window): Boolean {
        var current = window
        while (current != null) { if (current === owner) return true; current = current.owner }
        return false
    }
}
