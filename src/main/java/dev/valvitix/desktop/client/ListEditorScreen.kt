/*
 * A Swing screen for adding or editing one saved catalog list, using either an M3U link form or an
 * Xtream form with server, user and password. Callers first call startAdd or startEdit. Both clear
 * the fields and set the shared state: kind, editing and revision. When the user submits, the
 * screen validates the input, builds a SavedCatalogSource and passes a ListEditorSubmission to
 * onSave. The caller is expected to use setSaving to lock the controls while it works, and to
 * unlock them afterwards. Lists backed by a local file, and lists whose connection is PIN-locked,
 * keep their saved source, so only the name can change.
 */
package dev.valvitix.desktop.client

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.KeyStroke

/**
 * onCancel runs from the Cancel button or the Escape key, and only when the screen is not saving.
 * onSave receives the validated input. onDelete receives the edited list's id and the revision
 * recorded by startAdd or startEdit.
 */
class ListEditorScreen(
    private val onCancel: () -> Unit,
    private val onSave: (ListEditorSubmission) -> Unit,
    private val onDelete: (String, Long) -> Unit,
) : GrnBackdrop(GrnBackdrop.Style.SECTIONS) {
    private val column = ScreenColumn(760)
    private val title = Grn.heading("Añadir una lista", 26.0f)
    private val intro = Grn.wrap("Añade la conexión de tu proveedor desde este dispositivo.", 14.0f)
    private val m3uTab = Grn.tab("Enlace M3U") { choose("m3u") }
    private val xtreamTab = Grn.tab("Xtream Code") { choose("xtream") }
    private val tabs: JPanel
    private val nameLabel = Grn.label("Nombre de la lista (opcional)", 14.0f, Grn.muted)
    private val name = Grn.field()
    private val host = Grn.field(false)
    /**
     * The result of Grn.field(true) is cast to JPasswordField, so the M3U link stays masked like a
     * secret until revealAddress is ticked.
     */
    private val address = Grn.field(true) as JPasswordField
    private val user = Grn.field()
    private val password = Grn.field(true) as JPasswordField
    private val revealAddress = Grn.check("Mostrar dirección")
    private val revealPassword = Grn.check("Mostrar contraseña")
    private val nameError = error()
    private val hostError = error()
    private val addressError = error()
    private val userError = error()
    private val passwordError = error()
    private val hostColumn: JPanel
    private val m3uForm: JPanel
    private val xtreamForm: JPanel
    private val fileNote = Grn.wrap("Archivo local: aquí puedes cambiar su nombre.", 14.0f).apply {
        isVisible = false
    }
    private val lockedNote = Grn.wrap(
        "Esta lista tiene PIN: puedes cambiarle el nombre o borrarla. Para ver o editar la conexión, escribe su PIN.",
        14.0f,
    ).apply { isVisible = false }
    /**
     * startEdit shows the unlock button only if this callback is already set, so assign it before
     * calling startEdit.
     */
    var onUnlockConnection: ((String) -> Unit)? = null
    private val unlockConnection = Grn.quiet("Ver o editar la conexión") {
        editing?.let { onUnlockConnection?.invoke(it.id) }
    }.apply {
        isVisible = false
        accessibleContext.accessibleDescription = "Pide el PIN de la lista para mostrar y editar su conexión"
    }
    private val feedback = Grn.wrap("Guardamos los datos de conexión. El catálogo se carga cuando pulses Abrir.", 14.0f)
    private val cancel = Grn.quiet("Cancelar") { if (!saving) onCancel() }
    private val save = Grn.action("Guardar lista") { submit() }
    private val delete = Grn.quiet("Borrar lista") {
        editing?.let { onDelete(it.id, revision) }
    }.apply {
        isVisible = false
        accessibleContext.accessibleDescription = "Pide confirmación antes de borrar la lista y su catálogo guardado"
    }
    var onPin: ((String) -> Unit)? = null
    private val pin = Grn.quiet("Protección con PIN") {
        editing?.let { onPin?.invoke(it.id) }
    }.apply {
        isVisible = false
        accessibleContext.accessibleDescription = "Pide un PIN para ver o editar la conexión de esta lista"
    }
    var onStyle: ((String) -> Unit)? = null
    private val style = Grn.quiet("Icono y color de la lista") {
        editing?.let { onStyle?.invoke(it.id) }
    }.apply {
        isVisible = false
        accessibleContext.accessibleDescription =
            "Elige un icono y un color para esta lista; es una ventaja de la licencia"
    }
    /**
     * The value is "m3u" or "xtream" for editable connections, or "file" or "locked". With the
     * last two, both forms are hidden and submit reuses the saved source.
     */
    private var kind = "m3u"
    private var editing: SavedListRecord? = null
    /**
     * This revision is handed back unchanged with every submission and delete request, so the
     * caller can compare it with its own current revision.
     */
    private var revision = 0L
    /**
     * The original echo chars are captured at construction, so the reveal checkboxes and clear can
     * restore the masking after it has been set to 0.
     */
    private val addressEcho = address.echoChar
    private val passwordEcho = password.echoChar
    /**
     * This flag is true between setSaving(true, …) and setSaving(false, …). While it is set,
     * choose, submit, Cancel and Escape all do nothing.
     */
    private var saving = false

    /**
     * Returns null while a new list is being added.
     */
    val editingId: String? get() = editing?.id

    init {
        // The screen-reader names repeat the visible labels, because some fields sit in columns
        // whose headings are separate components.
        listOf(name to "Nombre de la lista", host to "Servidor", address to "Enlace de la lista M3U", user to "Usuario", password to "Contraseña").forEach { (field, description) ->
            field.accessibleContext.accessibleName = description
        }
        host.toolTipText = "https://…"
        address.toolTipText = "https://…"
        nameLabel.labelFor = name
        val nameColumn = Grn.vertical(arrayOf(nameLabel, name, nameError), gap = 6)
        val hostLabel = Grn.label("Servidor", 14.0f, Grn.muted).apply { labelFor = host }
        hostColumn = Grn.vertical(arrayOf(hostLabel, host, hostError), gap = 6)
        val header = Grn.transparent(ResponsiveRow(560, listOf(1.0f, 1.0f), gap = 12)).apply {
            add(nameColumn)
            add(hostColumn)
        }
        val addressLabel = Grn.label("Enlace de la lista M3U", 14.0f, Grn.muted).apply { labelFor = address }
        m3uForm = Grn.vertical(arrayOf(addressLabel, address, addressError, revealAddress), gap = 6)
        xtreamForm = Grn.vertical(arrayOf(Grn.transparent(ResponsiveRow(560, listOf(1.0f, 1.0f), gap = 12)).apply {
            add(Grn.vertical(arrayOf(Grn.label("Usuario", 14.0f, Grn.muted).apply { labelFor = user }, user, userError), gap = 6))
            add(Grn.vertical(arrayOf(Grn.label("Contraseña", 14.0f, Grn.muted).apply { labelFor = password }, password, passwordError), gap = 6))
        }, revealPassword), gap = 6)
        // An echo char of 0 shows the field's text in the clear.
        revealAddress.addActionListener { address.echoChar = if (revealAddress.isSelected) 0.toChar() else addressEcho }
        revealPassword.addActionListener { password.echoChar = if (revealPassword.isSelected) 0.toChar() else passwordEcho }
        val details = GrnCard(BorderLayout()).apply {
            add(Grn.vertical(arrayOf(
                header,
                m3uForm,
                xtreamForm,
                fileNote,
                lockedNote,
                Grn.transparent(FlowLayout(FlowLayout.LEADING, 0, 0)).apply {
                    add(unlockConnection)
                },
            ), gap = 12))
        }
        tabs = Grn.transparent(GridLayout(1, 2, 8, 0)).apply {
            add(m3uTab)
            add(xtreamTab)
        }
        val actions = Grn.transparent(GridLayout(1, 2, 8, 0)).apply {
            add(cancel)
            add(save)
        }
        column.add(title)
        column.add(intro)
        column.add(tabs)
        column.add(details)
        column.add(feedback)
        column.add(actions)
        column.add(Grn.transparent(FlowLayout(FlowLayout.LEADING, 8, 0)).apply {
            add(style)
            add(pin)
            add(delete)
        })
        add(column.scrolling(), BorderLayout.CENTER)
        // The Escape key cancels from anywhere in the focused window, with the same saving guard
        // as the Cancel button.
        registerKeyboardAction(
            { if (!saving) onCancel() },
            KeyStroke.getKeyStroke("ESCAPE"),
            WHEN_IN_FOCUSED_WINDOW,
        )
        // Pressing Enter in any text field fires its action listener, so Enter submits the form
        // just like the Save button.
        listOf(name, host, address, user, password).forEach { field -> field.addActionListener { submit() } }
        choose("m3u")
    }

    /**
     * Delete, style and PIN are hidden here because each of them acts on an editing record, and
     * there is none while adding.
     */
    fun startAdd(revision: Long) {
        clear()
        editing = null
        this.revision = revision
        title.text = "Añadir una lista"
        intro.text = "Añade la conexión de tu proveedor desde este dispositivo."
        nameLabel.text = "Nombre de la lista (opcional)"
        save.text = "Guardar lista"
        delete.isVisible = false
        style.isVisible = false
        pin.isVisible = false
        tabs.isVisible = true
        fileNote.isVisible = false
        lockedNote.isVisible = false
        unlockConnection.isVisible = false
        choose("m3u")
        // clear has already reset saving to false, so the earlier choose call was not blocked.
        // This call re-enables every control and sets the default message.
        setSaving(false, "Guardamos los datos de conexión. El catálogo se carga cuando pulses Abrir.")
    }

    fun startEdit(record: SavedListRecord, revision: Long, connectionLocked: Boolean = false) {
        clear()
        editing = record
        this.revision = revision
        val local = record.source.kind == "file"
        // A local file list is never treated as locked, even if connectionLocked is true, because
        // it has no connection to protect.
        val protectedConnection = connectionLocked && !local
        title.text = "Gestionar lista"
        intro.text = if (protectedConnection) {
            "Cambia el nombre de esta lista o bórrala."
        } else {
            "Edita el nombre o los datos de conexión de esta lista."
        }
        nameLabel.text = "Nombre de la lista"
        save.text = "Guardar cambios"
        delete.isVisible = true
        style.isVisible = true
        pin.isVisible = true
        lockedNote.isVisible = protectedConnection
        unlockConnection.isVisible = protectedConnection && onUnlockConnection != null
        name.text = record.name
        // The connection fields are filled only when the connection is not protected, so a locked
        // list's address and password never reach the widgets.
        if (!protectedConnection) when (record.source.kind) {
            "xtream" -> {
                host.text = record.source.address
                user.text = record.source.username
                password.text = record.source.password
            }
            "m3u" -> address.text = record.source.address
        }
        tabs.isVisible = !local && !protectedConnection
        fileNote.isVisible = local
        // For example, a record whose source.kind is "file" sets kind to "file". That hides both
        // forms and the tabs and shows fileNote, so only the name field stays editable.
        choose(
            when {
                local -> "file"
                protectedConnection -> "locked"
                else -> record.source.kind
            },
        )
        setSaving(
            false,
            when {
                local -> "Archivo local: aquí puedes cambiar su nombre."
                protectedConnection -> "El nombre se guarda sin conectar y la conexión no cambia."
                else -> "Los cambios se guardan sin conectar. El catálogo se vuelve a cargar al abrir la lista."
            },
        )
    }

    fun focusFirst() {
        // Focus goes to the selected tab when the tabs are shown. Otherwise, for file and locked
        // lists, it goes to the name field.
        if (tabs.isVisible) (if (kind == "xtream") xtreamTab else m3uTab).requestFocusInWindow() else name.requestFocusInWindow()
    }

    /**
     * A busy value of true disables every input and action button, including Cancel. The message
     * replaces the feedback text in either case.
     */
    fun setSaving(busy: Boolean, message: String) {
        saving = busy
        listOf(
            name, host, address, user, password, m3uTab, xtreamTab, revealAddress, revealPassword,
            save, delete, style, pin, unlockConnection,
        ).forEach { it.isEnabled = !busy }
        cancel.isEnabled = !busy
        feedback.text = message
        revalidate()
        repaint()
    }

    /**
     * clear also resets editing to null, which is why startEdit assigns editing only after calling
     * it.
     */
    fun clear() {
        saving = false
        listOf(name, host, user).forEach { it.text = "" }
        listOf(address, password).forEach { it.text = "" }
        revealAddress.isSelected = false
        revealPassword.isSelected = false
        address.echoChar = addressEcho
        password.echoChar = passwordEcho
        listOf(nameError, hostError, addressError, userError, passwordError).forEach { it.isVisible = false }
        editing = null
    }

    /**
     * Changing the tab is ignored while saving. The host column belongs to the header row but is
     * shown only for Xtream, which is the only kind that needs a server.
     */
    private fun choose(next: String) {
        if (saving) return
        kind = next
        m3uForm.isVisible = next == "m3u"
        xtreamForm.isVisible = next == "xtream"
        hostColumn.isVisible = next == "xtream"
        m3uTab.isSelected = next == "m3u"
        xtreamTab.isSelected = next == "xtream"
        revalidate()
        repaint()
    }

    /**
     * Any earlier errors are hidden first, and the first failing check then returns early with its
     * message shown.
     */
    private fun submit() {
        if (saving) return
        listOf(nameError, hostError, addressError, userError, passwordError).forEach { it.isVisible = false }
        val listName = name.text.trim()
        // A blank name is allowed only when adding. For example, "  Deportes  " trims to
        // "Deportes", whose 8 characters pass the check. An edited name that trims to empty fails,
        // as does any name over 80 characters or containing control characters.
        if ((editing != null && listName.isBlank()) || listName.length > 80 || listName.any(Char::isISOControl)) {
            return show(nameError, "Introduce un nombre de 1 a 80 caracteres.", name)
        }
        val source = when (kind) {
            // Locked and local lists keep their saved connection unchanged.
            "locked", "file" -> checkNotNull(editing).source
            "xtream" -> {
                val username = user.text
                // The password field returns a char array, which is turned into a String here for
                // the source.
                val secret = String(password.password)
                if (username.isBlank()) return show(userError, "Completa este campo.", user)
                // Unlike the user name, the password is checked only for emptiness, so a password
                // made only of spaces is accepted as given.
                if (secret.isEmpty()) return show(passwordError, "Completa este campo.", password)
                try {
                    // The host is trimmed but the user name and password are not. Any exception
                    // thrown while building the source is reported under the host field, with a
                    // message that covers all three inputs.
                    SavedCatalogSource("xtream", host.text.trim(), username, secret)
                } catch (e: Exception) {
                    return show(hostError, "Revisa servidor HTTP/HTTPS, usuario y contraseña.", host)
                }
            }
            else -> try {
                // The M3U link is read from its password field and trimmed. Any exception thrown
                // while building the source is shown as an invalid HTTP or HTTPS address.
                SavedCatalogSource("m3u", String(address.password).trim())
            } catch (e: Exception) {
                return show(addressError, "Introduce una dirección HTTP o HTTPS válida.", address)
            }
        }
        // The id is null for a new list, so the caller can tell an add from an edit.
        onSave(ListEditorSubmission(editing?.id, revision, listName, source))
    }

    /**
     * show returns Unit, so submit can write "return show(...)" to show the error, move focus to
     * the faulty field and stop in one step.
     */
    private fun show(label: JLabel, message: String, field: JComponent) {
        label.text = message
        label.isVisible = true
        field.requestFocusInWindow()
        revalidate()
        repaint()
    }

    /**
     * Each error label starts empty and hidden, in the danger colour, and show reveals it when a
     * check fails.
     */
    private fun error() = Grn.label("", 13.0f, Grn.danger).apply { isVisible = false }
}
