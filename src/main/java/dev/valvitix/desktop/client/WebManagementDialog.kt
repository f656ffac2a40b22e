/*
 * Builds and shows a modal dialog for managing this device's lists on the web: it opens the
 * management page, briefly reveals the device key, asks for a sync check and can reactivate web
 * management when it is blocked. While the dialog is open, the object holds its status text and
 * two buttons so that update() can push a new State into them. windowClosed clears those
 * references, so later update() calls change nothing. The key appears only after a
 * capture-exclusion check passes. It hides again through the toggle, a 20-second one-shot timer or
 * window deactivation, and render() rebuilds the ID/Key text from the shared revealed flag each
 * time.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.cloud.GrnAccount
import dev.valvitix.desktop.client.cloud.GrnManagementSync
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import java.net.URLEncoder
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer

internal object WebManagementDialog {
    /**
     * These stay null whenever no dialog is open, and the safe calls in update() then do nothing.
     */
    private var status: WrapText? = null
    private var syncButton: JButton? = null
    private var reactivateButton: JButton? = null

    /**
     * For example, a state with blocked=true, canReactivate=true and checking=true disables sync
     * and shows the reactivate button, but leaves it disabled.
     */
    fun update(state: GrnManagementSync.State) {
        status?.text = state.message
        syncButton?.isEnabled = !state.checking && !state.blocked
        reactivateButton?.isVisible = state.blocked && state.canReactivate
        reactivateButton?.isEnabled = !state.checking
    }

    fun show(
        owner: Window,
        state: GrnManagementSync.State?,
        onSyncNow: () -> Unit,
        onReactivate: (((Boolean) -> Unit) -> Unit)? = null
    ) {
        val dialog = JDialog(owner, I18n.tr("Gestionar listas desde otro dispositivo"), Dialog.ModalityType.APPLICATION_MODAL)
        // If the lookup throws, device is null, the reveal button is disabled and the page opens
        // without a device fragment.
        val device = runCatching { GrnAccount.device }.getOrNull()
        val identity = Grn.wrap("", 16f, Grn.text).apply { font = Font("Monospaced", Font.PLAIN, 16) }
        // This flag is shared by the toggle, the timer and the window listener, and each of them
        // calls render() after changing it.
        var revealed = false
        // Hides the key again after 20 seconds.
        val hideTimer = Timer(20_000, null).apply { isRepeats = false }
        val reveal = Grn.quiet("Mostrar clave") {}
        reveal.isEnabled = device != null
        reveal.addActionListener {
            if (!revealed) {
                // The check runs only before revealing, so hiding is never blocked, and a check
                // that throws counts as unprotected.
                val protected = runCatching { WindowsDialogCaptureGuard().verifyExclusion(dialog) }.getOrDefault(false)
                if (!protected) {
                    JOptionPane.showMessageDialog(dialog, "No se puede mostrar la clave de forma privada en esta ventana.")
                    return@addActionListener
                }
            }
            revealed = !revealed
            reveal.text = I18n.tr(if (revealed) "Ocultar clave" else "Mostrar clave")
            render(revealed, identity, device)
            // restart() gives every reveal the full 20 seconds, even if the timer was already
            // running.
            if (revealed) hideTimer.restart() else hideTimer.stop()
        }
        hideTimer.addActionListener {
            revealed = false
            reveal.text = I18n.tr("Mostrar clave")
            render(revealed, identity, device)
        }

        val open = Grn.primary("Abrir gestion-listas.example") {
            // The device ID is URL-encoded into the fragment, which browsers do not send to the
            // server in the HTTP request.
            val target = if (device != null) {
                "https://gestion-listas.example/manage.html#device=${URLEncoder.encode(device, "UTF-8")}"
            } else {
                "https://gestion-listas.example/manage.html"
            }
            // If browsing is unsupported or fails, the user is shown the address to open by hand.
            runCatching { Desktop.getDesktop().browse(URI(target)) }
                .onFailure { JOptionPane.showMessageDialog(dialog, "Abre https://gestion-listas.example en tu navegador.") }
        }
        val currentStatus = Grn.wrap(state?.message ?: "La gestión web se activa al abrir GRN con conexión.", 14f)
        // This is published so that update() can change the status text of this open dialog.
        status = currentStatus
        val sync = Grn.quiet("Comprobar cambios ahora") { onSyncNow() }
        syncButton = sync
        // With no state yet, sync stays disabled until update() supplies one; as in update(), it
        // also stays disabled while a check runs.
        sync.isEnabled = state != null && !state.checking && !state.blocked
        val reactivate = Grn.primary("Reactivar gestión web") {}
        // The button appears only when a handler exists and the state is both blocked and
        // reactivatable.
        reactivate.isVisible = state?.blocked == true && state.canReactivate && onReactivate != null
        // Without a handler update() leaves the button alone, so it stays hidden.
        reactivateButton = reactivate.takeIf { onReactivate != null }
        reactivate.addActionListener {
            val confirmed = JOptionPane.showConfirmDialog(
                dialog,
                I18n.tr("Se volverán a enviar a la web las conexiones y los nombres de las listas guardadas en este dispositivo. El revendedor anterior no recuperará el acceso automáticamente. ¿Continuar?"),
                I18n.tr("Reactivar gestión web"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
            )
            if (confirmed != JOptionPane.YES_OPTION) return@addActionListener
            // Disabling the button blocks a second request while the handler is still working.
            reactivate.isEnabled = false
            // The handler may report back from any thread, so the UI change is posted to the event
            // thread: success hides the button and failure enables it again.
            onReactivate?.invoke { ok ->
                SwingUtilities.invokeLater {
                    if (ok) reactivate.isVisible = false else reactivate.isEnabled = true
                }
            }
        }

        val content = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 16, 24)
            add(
                Grn.vertical(
                    Grn.heading("Gestionar listas desde otro dispositivo", 22f),
                    Grn.wrap("Añade o edita tus listas desde el móvil o el ordenador.", 15f),
                    panel(
                        Grn.heading("Acceso desde un ordenador", 18f),
                        Grn.label("gestion-listas.example", 16f, Grn.accent, bold = true),
                        Grn.wrap("Abre la web e introduce la ID y la key de este dispositivo.", 14f),
                        identity,
                        Grn.transparent(FlowLayout(FlowLayout.LEADING, 8, 0)).apply { add(open); add(reveal) }
                    ),
                    panel(
                        Grn.heading("Cambios guardados", 17f),
                        Grn.wrap(
                            "Puedes gestionar las listas desde la web aunque la app esté cerrada. Guardar la conexión no contacta con el proveedor.",
                            13f
                        ),
                        currentStatus,
                        Grn.transparent(FlowLayout(FlowLayout.LEADING, 8, 0)).apply { add(sync); add(reactivate) }
                    ),
                    panel(
                        Grn.heading("PIN de listas por web", 17f),
                        Grn.wrap("Una lista con PIN se puede renombrar o borrar desde la web. Para ver o cambiar su conexión, o su PIN, la web pide el PIN de esa lista.", 13f)
                    ),
                    gap = 14
                ),
                BorderLayout.NORTH
            )
            add(
                Grn.transparent(FlowLayout(FlowLayout.TRAILING, 0, 12)).apply {
                    add(Grn.quiet("Cerrar") { dialog.dispose() })
                },
                BorderLayout.SOUTH
            )
        }
        // Escape closes the dialog wherever focus is inside the window.
        content.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )
        dialog.addWindowListener(object : WindowAdapter() {
            // Leaving the window masks the key at once instead of waiting for the timer.
            override fun windowDeactivated(event: WindowEvent) {
                if (revealed) {
                    revealed = false
                    reveal.text = I18n.tr("Mostrar clave")
                    render(revealed, identity, device)
                }
            }

            // Stopping the timer keeps it from firing after disposal, and clearing the fields
            // detaches update() from this dialog.
            override fun windowClosed(event: WindowEvent) {
                hideTimer.stop()
                status = null
                syncButton = null
                reactivateButton = null
            }
        })
        // This first call shows the masked text before the dialog appears.
        render(revealed, identity, device)
        dialog.contentPane = content
        ClientTheme.applyTheme(content)
        dialog.setSize(640, 720)
        dialog.setLocationRelativeTo(owner)
        // Because the dialog is application-modal, this call blocks until it closes.
        dialog.isVisible = true
    }

    /**
     * The key is fetched again on each reveal, and a failed fetch or a null key shows the mask
     * instead.
     */
    private fun render(revealed: Boolean, identity: WrapText, device: String?) {
        val key = if (revealed) {
            runCatching { GrnAccount.credentials.get().webKey }.getOrNull() ?: "••••••"
        } else {
            "••••••"
        }
        val shownDevice = device ?: "—"
        identity.text = "ID: $shownDevice\nKey: $key"
    }

    /**
     * Parts are stacked at the top of a card with a 10-pixel gap.
     */
    private fun panel(vararg parts: javax.swing.JComponent): GrnCard = GrnCard(BorderLayout()).apply {
        add(Grn.vertical(*parts, gap = 10), BorderLayout.NORTH)
    }
}
