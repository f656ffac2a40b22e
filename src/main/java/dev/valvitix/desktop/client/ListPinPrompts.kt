package dev.valvitix.desktop.client

import dev.valvitix.core.security.ListPin
import dev.valvitix.core.security.ListPinVault
import java.awt.Component
import java.awt.Cursor
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseMotionAdapter
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.SwingUtilities

/**
 * Diálogos de PIN para las listas guardadas. Solo operan sobre el vault: nunca ven
 * el PIN guardado, solo el que el usuario escriba ahora.
 */
internal object ListPinPrompts {

    /** i18n que devuelve el texto original si no hay traducción. */
    private fun tr(text: String): String {
        return I18n.tr(text)
    }
    private fun pinField(name: String): JPasswordField {
        val field = JPasswordField(10)
        field.accessibleContext.accessibleName = name
        field.addAncestorListener(object : javax.swing.event.AncestorListener {
            override fun ancestorAdded(event: javax.swing.event.AncestorEvent) {
                // Deferred so the focus request runs after the field is placed in the dialog being
                // shown.
                javax.swing.SwingUtilities.invokeLater { field.requestFocusInWindow() }
            }
            override fun ancestorRemoved(event: javax.swing.event.AncestorEvent) {}
            override fun ancestorMoved(event: javax.swing.event.AncestorEvent) {}
        })
        return field
    }

    /** Texto envuelto en HTML para que el diálogo wrapee en vez de estirar la ventana. */
    private fun text(value: String): JLabel {
        return JLabel("<html><div style='width: 340px'>${tr(value)}</div></html>")
    }

    private fun take(field: JPasswordField): String {
        // The field is cleared right after reading, so the typed PIN does not stay in the
        // component.
        val pin = String(field.password)
        field.text = ""
        return pin
    }

    /**
     * Ejecuta [block] fuera del hilo de eventos y bloquea al llamador hasta tener el resultado.
     * Desde el hilo de eventos, un `SecondaryLoop` sigue despachando eventos mientras tanto; un
     * glass pane con cursor de espera consume el ratón de la ventana y un `KeyEventDispatcher`
     * consume todas las teclas. Los fallos de [block] se relanzan al llamador.
     */
    internal fun <T> offUi(parent: java.awt.Component?, block: () -> T): T {
        // Off the event thread, block runs directly on the caller's thread with no input blocking.
        if (!SwingUtilities.isEventDispatchThread()) return block()
        // With a null parent or no root pane, only keys are swallowed and the mouse still works.
        val root = parent?.let { SwingUtilities.getRootPane(it) }
        val savedGlass = root?.glassPane
        val mark = JPanel().apply {
            isOpaque = false
            cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            // Empty listeners make the glass pane consume mouse events. Without a listener, clicks
            // would pass through to the components underneath.
            addMouseListener(object : MouseAdapter() {})
            addMouseMotionListener(object : MouseMotionAdapter() {})
        }
        // Returning true marks every key event as already dispatched, so no component in the
        // application receives keys while the secondary loop runs.
        val swallow = KeyEventDispatcher { true }
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        if (root != null) {
            root.glassPane = mark
            mark.isVisible = true
        }
        kfm.addKeyEventDispatcher(swallow)
        val loop =
            java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        // Resultado o fallo empaquetado; se relanza al volver al llamador.
        val holder = AtomicReference<Result<T>?>(null)
        // `daemon`: si la JVM se va, este hilo no debe retenerla viva solo.
        val worker = Thread({
            // runCatching captures any Throwable, so holder is always set before the exit request
            // is posted. This keeps the `!!` below from failing.
            holder.set(runCatching { block() })
            // Exit is posted as an event, so the secondary loop handles it on the event thread.
            SwingUtilities.invokeLater { loop.exit() }
        }, "grn-list-pin").apply { isDaemon = true }
        try {
            worker.start()
            loop.enter()
            // join makes sure the worker has finished and its holder write is visible before it is
            // read.
            worker.join()
        } finally {
            // Runs even if block or the loop fails, so keys and the previous glass pane are always
            // restored.
            kfm.removeKeyEventDispatcher(swallow)
            if (root != null) {
                mark.isVisible = false
                root.glassPane = savedGlass
            }
        }
        // Rethrows block's failure on the caller's thread.
        return holder.get()!!.getOrThrow()
    }

    /**
     * Pide el PIN de una lista protegida cuando hace falta. Devuelve true si no hace falta
     * o si quien abre demostró conocerlo. Las consultas al vault corren fuera del hilo de
     * eventos.
     */
    fun require(
        parent: Component,
        vault: ListPinVault,
        listId: String,
        forOpen: Boolean,
    ): Boolean {
        // If the vault reports that this kind of access needs no PIN, the user is let through
        // without a prompt.
        if (!offUi(parent) { vault.needsPin(listId, forOpen) }) return true
        var status = ""
        // Only Granted, Locked, Unavailable or a cancel end the loop. A wrong PIN shows the dialog
        // again with the remaining attempts.
        while (true) {
            val field = pinField(tr("Introduce el PIN de esta lista"))
            val body = JPanel(java.awt.BorderLayout(0, 8)).apply {
                add(text("Introduce el PIN de esta lista"), java.awt.BorderLayout.NORTH)
                add(field, java.awt.BorderLayout.CENTER)
                if (status.isNotEmpty()) add(text(status), java.awt.BorderLayout.SOUTH)
            }
            val answer = JOptionPane.showOptionDialog(
                    parent,
                    body,
                    tr("PIN de la lista"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    arrayOf(tr("Continuar"), tr("Cancelar")),
                    tr("Continuar"),
            )
            // Taken before checking the answer, so the field is also cleared on cancel or close.
            val pin = take(field)
            // With custom options the result is the button index. Cancel (1) and closing the
            // dialog (-1) both abort.
            if (answer != JOptionPane.OK_OPTION) return false
            // A malformed PIN is rejected here without calling verify, and the dialog is shown
            // again.
            if (!ListPin.isValidPin(pin)) {
                status = "PIN incorrecto. Tras cinco intentos, espera un minuto."
                continue
            }
            val verdict = offUi(parent) { vault.verify(listId, pin) }
            when (verdict) {
                is ListPinVault.Verdict.Granted -> return true
                is ListPinVault.Verdict.Wrong -> {
                    status = "PIN incorrecto. Intentos restantes: ${verdict.attemptsLeft}."
                }
                is ListPinVault.Verdict.Locked -> {
                    notice(parent, "Demasiados intentos. Espera un minuto.")
                    return false
                }
                is ListPinVault.Verdict.Unavailable -> {
                    notice(parent, "No se ha podido comprobar el PIN de la lista.")
                    return false
                }
            }
        }
    }

    /**
     * Gestión del PIN de una lista: si no tiene, se pide uno nuevo; si ya lo tiene, tras
     * comprobarlo se puede cambiar, alternar la petición al abrir o quitarlo.
     */
    fun manage(parent: Component, vault: ListPinVault, listId: String) {
        val isProtected = offUi(parent) { vault.isProtected(listId) }
        if (!isProtected) {
            // Sin PIN todavía: se ofrece protegerla.
            set(parent, vault, listId)
            return
        }
        // forOpen = false: managing the PIN requires proving it even when opening the list does
        // not.
        if (!require(parent, vault, listId, forOpen = false)) return
        // Bucle: tras cambiar la política de apertura, vuelve a estas opciones en vez
        // de cerrar el diálogo.
        while (true) {
            // Read again on each pass, so the label shows the stored value after a toggle,
            // including a failed one.
            val askOnOpen = offUi(parent) { vault.requiresPinOnOpen(listId) }
            val options = arrayOf(
                    tr("Cambiar PIN"),
                    tr(
                            if (askOnOpen) "Pedir PIN al abrir: sí (activado)" else "Pedir PIN al abrir: no (desactivado)",
                    ),
                    tr("Quitar PIN"),
                    tr("Cerrar"),
            )
            val choice = JOptionPane.showOptionDialog(
                    parent,
                    text("Elige qué quieres cambiar de la protección de esta lista."),
                    tr("PIN de la lista"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[3],
            )
            // The choice is an index into options. A closed dialog returns -1 and falls into else.
            when (choice) {
                0 -> {
                    // Cambiar PIN: la casilla de apertura parte del valor guardado.
                    set(parent, vault, listId)
                    return
                }
                1 -> {
                    // Stores the opposite of the value read on this pass.
                    if (!offUi(parent) { vault.setRequireOnOpen(listId, !askOnOpen) }) {
                        notice(parent, "No se ha podido guardar el PIN. Inténtalo de nuevo.")
                    }
                    // sigue en el bucle con la política actualizada
                }
                2 -> {
                    remove(parent, vault, listId)
                    return
                }
                else -> return // Cerrar o cierre del diálogo
            }
        }
    }

    private fun remove(parent: Component, vault: ListPinVault, listId: String) {
        val ok = JOptionPane.showOptionDialog(
                parent,
                text("¿Quitar el PIN de esta lista? Cualquiera con acceso al equipo podrá verla, editarla y borrarla."),
                tr("Quitar PIN"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                arrayOf(tr("Quitar PIN"), tr("Cancelar")),
                tr("Cancelar"),
        ) == JOptionPane.OK_OPTION
        if (!ok) return
        val removed = offUi(parent) { vault.remove(listId) }
        notice(
                parent,
                if (removed) "PIN quitado." else "No se ha podido guardar el PIN. Inténtalo de nuevo.",
        )
    }

    private fun set(parent: Component, vault: ListPinVault, listId: String) {
        val pin = pinField(tr("PIN de la lista (4 a 8 dígitos)"))
        val repeat = pinField(tr("Repetir PIN"))
        val askOnOpen = JCheckBox(tr("Pedir también el PIN al abrir la lista")).apply {
            // El valor guardado decide el estado inicial.
            isSelected = offUi(parent) { vault.requiresPinOnOpen(listId) }
        }
        val body = JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
            add(
                    text(
                            "El PIN se pedirá para ver o editar la conexión de esta lista" +
                                " y para cambiar o quitar el PIN; renombrarla y borrarla no" +
                                " lo piden. Se guarda solo como huella con sal; con la gestión" +
                                " web activa, esa huella viaja cifrada a valvitix.com para" +
                                " comprobar el PIN desde la web. No se puede recuperar: si lo" +
                                " olvidas, borra la lista y vuelve a añadirla.",
                    ),
            )
            add(javax.swing.Box.createVerticalStrut(8))
            add(JLabel(tr("PIN de la lista (4 a 8 dígitos)")))
            add(pin)
            add(javax.swing.Box.createVerticalStrut(6))
            add(JLabel(tr("Repetir PIN")))
            add(repeat)
            add(javax.swing.Box.createVerticalStrut(6))
            add(askOnOpen)
        }
        val ok = JOptionPane.showOptionDialog(
                parent,
                body,
                tr("Proteger la lista con PIN"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                arrayOf(tr("Guardar PIN"), tr("Cancelar")),
                tr("Cancelar"),
        ) == JOptionPane.OK_OPTION
        // Both fields are cleared before the cancel check, so no typed PIN stays behind.
        val pinText = take(pin)
        val repeatText = take(repeat)
        if (!ok) return
        // A mismatch or an invalid PIN saves nothing, and the dialog is not shown again.
        if (!ListPin.isValidPin(pinText) || pinText != repeatText) {
            notice(parent, "Introduce el mismo PIN de 4 a 8 dígitos en ambos campos.")
            return
        }
        val requireOnOpen = askOnOpen.isSelected
        val done = offUi(parent) { vault.set(listId, pinText, requireOnOpen) }
        notice(parent, if (done) "PIN guardado." else "No se ha podido guardar el PIN. Inténtalo de nuevo.")
    }

    private fun notice(parent: Component, message: String) {
        JOptionPane.showMessageDialog(
                parent,
                text(message),
                tr("PIN de la lista"),
                JOptionPane.WARNING_MESSAGE,
        )
    }
}
