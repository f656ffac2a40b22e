/*
 * Drives the VPN part of the desktop client's interface: the status button and indicator, the
 * guided connection flow and the live connection window. Any thread calls publish with a new
 * status. publish stores it in latest and replays it to the registered listeners on the Swing
 * thread, which keeps every button and label in step. The flow runs in this order: open, then any
 * pending shared-VPN invitation, then showLocations, then choose, then consent, then
 * GrnVpnService.connect. The network work happens in GrnVpnService callbacks, and each callback
 * hops back to Swing with invokeLater before it touches a window. The loading flag stops a second
 * picker from starting while a catalog request is in flight.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.vpn.GrnVpnService
import dev.valvitix.desktop.client.vpn.VpnContract
import dev.valvitix.desktop.client.vpn.VpnLocation
import dev.valvitix.desktop.client.vpn.VpnState
import dev.valvitix.desktop.client.vpn.VpnStatus

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Window
import java.awt.event.KeyEvent
import java.net.URI
import java.text.Collator
import java.util.Locale

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/** Control visual de la VPN del acceso: el botón del panel —escudo + estado, que salta a modal cuando
 * ya hay un estado vivo— y el flujo guiado de conexión. La conexión de red la hace [GrnVpnService]; aquí
 * sólo se consulta el catálogo, se elige una ubicación y se avisa de lo que va a ocurrir. */
object VpnDialog {
    /**
     * Builds a country name from a bare region Locale. When the platform has no display name for
     * the code, it falls back to the translated "other locations" label instead of returning an
     * empty string.
     */
    internal fun countryName(locale: Locale, code: String) =
        Locale("", code).getDisplayCountry(locale).ifBlank { I18n.tr("Otras ubicaciones") }


    // Quien quiere enterarse de cada cambio de estado; se les avisa en el hilo de Swing.
    val listeners = java.util.concurrent.CopyOnWriteArrayList<(VpnStatus) -> Unit>()
    /**
     * Volatile because publish may run on a network thread while Swing paints read it. It starts
     * as DISCONNECTED, so widgets built before the first publish still show a coherent state.
     */
    @Volatile private var latest: VpnStatus = VpnStatus(VpnState.DISCONNECTED, "Desconectada")
    /** Verde de "conectada". */
    private val connectedColor = ClientTheme.tone(0x1E7A4C, 0x9EE3BC)

    /**
     * The listeners run later on the event thread. By then latest may already hold a newer status,
     * but each listener gets the status it was queued with.
     */
    fun publish(status: VpnStatus) {
        latest = status
        // Recuerda la última ubicación conectada para ofrecerla en el selector.
        if (status.state == VpnState.CONNECTED) status.location?.let { I18n.saveSetting("vpn_last_location", it.key) }
        // A copy-on-write list lets a listener be added, for example by entry or indicator, while
        // an earlier notification is still iterating.
        SwingUtilities.invokeLater { listeners.forEach { it(status) } }
    }

    /**
     * The when covers every VpnState without an else, so adding a state to the enum fails
     * compilation here until it gets a label.
     */
    private fun label(status: VpnStatus): String = when (status.state) {
        VpnState.CONNECTED -> "VPN · Conectada"
        VpnState.CONNECTING, VpnState.AUTHENTICATING -> "VPN · Conectando"
        VpnState.RECONNECTING -> "Reconectando la VPN…"
        VpnState.FAILED -> "VPN · Reintentar"
        VpnState.DISCONNECTED -> "VPN · Desconectada"
    }

    /** Un botón que sigue el estado de la VPN y, pulsado, ejecuta [open]. */
    fun entry(open: () -> Unit): JButton {
        // The initial text is replaced at once by update(latest), so the button starts in the
        // current state rather than in the placeholder.
        val button = Grn.quiet("VPN · Desconectada", open)
        // The colour lambda runs on every paint. The shield turns green from latest, brightens on
        // focus or hover, and otherwise stays muted, with no extra listener needed.
        button.icon = ShieldIcon(20) {
            when {
                latest.state == VpnState.CONNECTED -> connectedColor
                button.isFocusOwner || button.model.isRollover -> Grn.text
                else -> Grn.muted
            }
        }
        button.iconTextGap = 8
        // Screen readers get the city only while connected. In any other state the description
        // falls back to the translated status message.
        val update: (VpnStatus) -> Unit = {
            button.text = label(it)
            button.toolTipText = I18n.tr(it.message)
            button.accessibleContext.accessibleDescription =
                it.location?.takeIf { _ -> it.state == VpnState.CONNECTED }?.let { l -> "VPN conectada a ${l.city}." }
                    ?: I18n.tr(it.message)
            button.repaint()
        }
        // Applied once right away, then kept current by publish through the listener list.
        update(latest)
        listeners += update
        return button
    }

    /** Indicador pasivo: escudo + estado, en verde mientras la VPN está conectada. */
    fun indicator(): JLabel {
        // Unlike entry, this label is passive: it has no action and uses its own shorter wording,
        // such as "VPN activa" or "VPN inactiva".
        val label = Grn.label("VPN inactiva", 12f, Grn.muted)
        // The icon reuses the label's foreground, so the shield and the text turn green together
        // when update sets connectedColor.
        label.icon = ShieldIcon(16) { label.foreground }
        label.iconTextGap = 5
        label.border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
        // Failed and disconnected both fall into the else branch and show as inactive. Only the
        // three transitional states get their own text.
        val update: (VpnStatus) -> Unit = {
            val connected = it.state == VpnState.CONNECTED
            label.text = when {
                connected -> "VPN activa"
                it.state == VpnState.RECONNECTING -> "Reconectando la VPN…"
                it.state == VpnState.CONNECTING || it.state == VpnState.AUTHENTICATING -> "VPN · Conectando"
                else -> "VPN inactiva"
            }
            label.toolTipText = I18n.tr(it.message)
            label.accessibleContext.accessibleDescription = I18n.tr(it.message)
            label.foreground = if (connected) connectedColor else Grn.muted
            label.accessibleContext.accessibleName =
                it.location?.takeIf { _ -> connected }?.let { loc -> "VPN conectada a ${loc.city}." } ?: label.text
            label.repaint()
        }
        update(latest)
        listeners += update
        return label
    }

    /**
     * Set before a catalog or sharing request and cleared when its result reaches Swing. While it
     * is set, open returns early and offerInvitation shows nothing, so the two flows cannot
     * overlap.
     */
    private var loading = false

    /** Con la VPN conectada muestra la conexión; mientras conecta ofrece desconectar; si no, resuelve
     * las invitaciones pendientes y abre el selector de ubicación. */
    fun open(owner: Window, service: GrnVpnService, deviceId: String?) {
        // An active connection short-circuits the whole flow: the user sees live traffic and can
        // disconnect, but cannot choose another location.
        if (latest.state == VpnState.CONNECTED && latest.location != null) {
            showConnection(owner) { service.disconnect() }; return
        }
        // During the transitional states the only choices are to disconnect or to close. The
        // default button is "Cerrar", so pressing Enter does not cut the attempt.
        if (latest.state in setOf(VpnState.CONNECTING, VpnState.AUTHENTICATING, VpnState.RECONNECTING)) {
            val options = arrayOf(I18n.tr("Desconectar VPN"), I18n.tr("Cerrar"))
            val option = JOptionPane.showOptionDialog(owner, I18n.tr(latest.message), I18n.tr("GRN VPN"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1])
            if (option == 0) service.disconnect(); return
        }
        // A failure is reported first, and the flow then falls through to pick a location again.
        // That is how the "Reintentar" label on the button leads to a retry.
        if (latest.state == VpnState.FAILED) JOptionPane.showMessageDialog(owner, I18n.tr(latest.message),
            I18n.tr("GRN VPN"), JOptionPane.INFORMATION_MESSAGE)
        if (loading || latest.state in setOf(VpnState.CONNECTING, VpnState.AUTHENTICATING)) return
        // Set before the asynchronous sharing request, so a second click before the reply arrives
        // returns at the check above.
        loading = true
        service.sharing { sharing ->
            SwingUtilities.invokeLater {
                // If the owner window was closed meanwhile, the flag is cleared so a later open
                // can run. No dialog is shown without a live parent.
                if (!owner.isDisplayable) { loading = false; return@invokeLater }
                val pending = sharing?.invitations?.firstOrNull()
                // Con una invitación en espera, la resuelve antes de elegir ubicación.
                if (pending == null) showLocations(owner, service, deviceId, sharing)
                else {
                    val choice = askInvitation(owner, pending)
                    // With 0 the invitation is accepted and with 1 it is rejected. "Más tarde" or
                    // closing the dialog skips respond and goes straight to the picker with the
                    // unchanged sharing data.
                    if (choice == 0 || choice == 1) service.respond(pending.id, choice == 0) { refreshed, error ->
                        SwingUtilities.invokeLater {
                            if (!owner.isDisplayable) { loading = false; return@invokeLater }
                            if (error != null) JOptionPane.showMessageDialog(owner, I18n.tr(error),
                                I18n.tr("VPN compartida"), JOptionPane.INFORMATION_MESSAGE)
                            // Prefers the sharing data returned by respond, so the picker note
                            // reflects an invitation that was just accepted. If none came back, it
                            // keeps the previous data.
                            showLocations(owner, service, deviceId, refreshed ?: sharing)
                        }
                    } else showLocations(owner, service, deviceId, sharing)
                }
            }
        }
    }

    /** El mismo modal de siempre para una invitación pendiente, una única vez.
     * [seen] recuerda las invitaciones ya ofrecidas, para no repetir. */
    fun offerInvitation(owner: Window, service: GrnVpnService, sharing: VpnContract.Sharing?,
                        seen: MutableSet<String>) {
        // Only invitations whose id is not yet in seen are considered. If all have been offered,
        // or sharing is null, nothing happens.
        val pending = sharing?.invitations?.firstOrNull { it.id !in seen } ?: return
        // The id is recorded before the window and loading checks, so an invitation skipped here
        // is not offered again through this set.
        seen += pending.id
        if (!owner.isDisplayable || loading) return
        val choice = askInvitation(owner, pending)
        if (choice == 0 || choice == 1) service.respond(pending.id, choice == 0) { _, error ->
            SwingUtilities.invokeLater {
                if (!owner.isDisplayable) return@invokeLater
                // An error always gets shown. A successful acceptance gets a confirmation, and a
                // successful rejection stays silent because note is null.
                val note = error
                    ?: if (choice == 0) "Invitación aceptada. Ya puedes conectar la VPN desde Inicio." else null
                if (note != null) JOptionPane.showMessageDialog(owner, I18n.tr(note),
                    I18n.tr("VPN compartida"), JOptionPane.INFORMATION_MESSAGE)
            }
        }
    }

    /** Segundo en una VPN compartida: antes de arrebatársela al que la usa hay que confirmarlo. */
    fun confirmTakeover(owner: Window, where: String?): Boolean {
        // With a known device name the message names it. Otherwise a generic "another device" text
        // is used.
        val holder = where?.let { I18n.tr("La VPN se está usando en «{}».").replace("{}", it) }
            ?: I18n.tr("La VPN se está usando en otro dispositivo.")
        val warning = Grn.wrap(
            holder + "\n\n" + I18n.tr("¿Usarla en este dispositivo? Se desconectará en el otro."),
            14f, Grn.text)
        warning.preferredSize = Dimension(440, 100)
        // Returns true only when "Usarla aquí" is chosen. Cancel, Escape and closing the window
        // all give an index other than 0, which counts as a refusal.
        return JOptionPane.showOptionDialog(owner, warning, I18n.tr("VPN compartida"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            arrayOf(I18n.tr("Usarla aquí"), I18n.tr("Cancelar")), I18n.tr("Usarla aquí")) == 0
    }

    /** Pregunta por una invitación para compartir la VPN: 0 la acepta, 1 la rechaza y cualquier otro
     * valor la deja para más tarde. */
    private fun askInvitation(owner: Window, invitation: VpnContract.Invitation): Int {
        // The two placeholders are filled in order with replaceFirst: the sender goes in the
        // first, and the label this device will get goes in the second.
        val custom = Grn.wrap(I18n.tr("«{}» quiere compartir su VPN contigo. Este dispositivo aparecerá como «{}».")
            .replaceFirst("{}", invitation.from).replaceFirst("{}", invitation.label) + "\n\n"
            + I18n.tr("Solo un dispositivo puede estar conectado a la vez: si se conecta otro, el anterior se desconecta."),
            14f, Grn.text)
        custom.preferredSize = Dimension(480, 130)
        return JOptionPane.showOptionDialog(owner, custom, I18n.tr("VPN compartida"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
            arrayOf(I18n.tr("Aceptar"), I18n.tr("Rechazar"), I18n.tr("Más tarde")),
            I18n.tr("Aceptar"))
    }

    /** Pide el catálogo: sin ubicaciones explica cómo contratar la VPN; con ellas abre el selector y pide
     * el consentimiento antes de conectar. */
    private fun showLocations(owner: Window, service: GrnVpnService, deviceId: String?,
                              sharing: VpnContract.Sharing?) {
        // Set again here because showLocations can also follow an invitation reply. The flag is
        // cleared as soon as the catalog result reaches the event thread.
        loading = true
        service.locations { catalog, error ->
            SwingUtilities.invokeLater {
            // Cleared before the displayable check, so a closed owner window never leaves the flow
            // blocked.
            loading = false
            if (!owner.isDisplayable) return@invokeLater
            // Both a null catalog from a failed request and an empty list lead to the explanation
            // about how to get the service, never to an empty picker.
            if (catalog.isNullOrEmpty()) {
                // The server error wins over the default explanation. The installation ID line is
                // appended only when deviceId is known.
                val detail = Grn.wrap((I18n.tr(error ?: "La VPN necesita un acceso activo en este dispositivo.")
                    + "\n\n" + I18n.tr("Puedes contratar la VPN en valvitix.com con el ID de esta instalación.")
                    + (deviceId?.let { "\n\n" + I18n.tr("ID de esta instalación") + ": " + it } ?: "")),
                    14f, Grn.text)
                detail.preferredSize = Dimension(480, 170)
                val options = arrayOf(I18n.tr("Abrir valvitix.com"), I18n.tr("Cerrar"))
                val selected = JOptionPane.showOptionDialog(owner, detail, I18n.tr("Ubicación de la VPN"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0])
                // The ID is URL-encoded into the page fragment. runCatching swallows failures such
                // as a platform without Desktop browse support, so the dialog simply closes.
                if (selected == 0) runCatching { Desktop.getDesktop().browse(URI(
                    deviceId?.let { "https://vpnportal.example/manage.html#device=" +
                        java.net.URLEncoder.encode(it, "UTF-8") }
                        ?: "https://vpnportal.example/manage.html")) }
                return@invokeLater
            }
            // Chaining order matters: the user picks a location, then consent may interrupt, and
            // connect runs only if consent calls back.
            choose(owner, catalog, sharing?.summary()) { location -> consent(owner) { service.connect(location) } }
            }
        }
    }

    /** Aviso una única vez, antes de la primera conexión. */
    private fun consent(owner: Window, accepted: () -> Unit) {
        // A stored disclosure version of 1 or higher means consent was already given. A missing or
        // non-numeric value counts as 0, so the notice is shown.
        if ((I18n.setting("vpn_disclosure_version")?.toIntOrNull() ?: 0) >= 1) { accepted(); return }
        val body = "Al conectar, el tráfico de este equipo se cifra hasta un servidor de VPNresellers en la " +
            "ubicación elegida. El servidor VPN procesa tu IP pública y las solicitudes de red para " +
            "transportar el contenido.\n\nGRN utiliza el ID de tu instalación, la ubicación, las referencias " +
            "de sesión y el estado de conexión para gestionar el acceso y las plazas. La velocidad y el " +
            "consumo que muestra la app se calculan en tu equipo.\n\n" +
            "Puedes revisar los detalles en Privacidad y desconectar la VPN desde Inicio. Pulsa Aceptar y " +
            "continuar para autorizar este uso."
        val options = arrayOf<Any>(I18n.tr("Aceptar y continuar"), I18n.tr("Privacidad"), I18n.tr("Ahora no"))
        // Loops because "Privacidad" only opens the privacy page and then shows the same notice
        // again. Just accept or dismiss end the loop.
        while (true) {
            val content = Grn.wrap(body, 14f, Grn.text)
            content.preferredSize = Dimension(480, 220)
            when (JOptionPane.showOptionDialog(owner, content, I18n.tr("Conexión VPN de GRN"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[2])) {
                // The version is saved before connecting, so the notice never reappears, even if
                // the connection then fails.
                0 -> { I18n.saveSetting("vpn_disclosure_version", "1"); accepted(); return }
                // Any result other than 0 or 1, including closing the dialog (-1), returns without
                // calling accepted, so no connection starts.
                1 -> runCatching { Desktop.getDesktop().browse(URI("https://vpnportal.example/privacy.html")) }
                else -> return
            }
        }
    }

    /** Selector de ubicación por niveles; [note] se muestra bajo el título y [select] recibe la ubicación
     * elegida. */
    internal fun choose(owner: Window, locations: List<VpnLocation>, note: String? = null,
                        select: (VpnLocation) -> Unit) {
        // Application-modal: choose blocks until the dialog is disposed, either by picking a
        // location or by cancelling at the top level.
        val dialog = JDialog(owner, I18n.tr("Ubicación de la VPN"), Dialog.ModalityType.APPLICATION_MODAL)
        val title = Grn.heading("", 22f)
        val container = Grn.transparent(GridBagLayout())
        val content = JScrollPane(container, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
        content.putClientProperty(Grn.CUSTOM, true)
        content.isOpaque = false; content.viewport.isOpaque = false
        content.border = BorderFactory.createEmptyBorder()
        content.verticalScrollBar.unitIncrement = 32
        // The same locale drives country names and the Collator, so names sort by accents and
        // rules of the interface language.
        val locale = if (I18n.english) Locale.ENGLISH else Locale("es", "ES")
        val collator = Collator.getInstance(locale)
        val countries = locations.groupBy { it.country }
        // Country groups are bucketed by continent. toSortedMap orders the Continent keys by
        // declaration order, so Europe is listed first and the other-locations bucket last.
        val groups = countries.entries.groupBy { continentFor(it.key) }.toSortedMap()
        // Holds the "go up one level" action of the current screen. It is null on the home screen,
        // which makes both the footer button and Escape dispose the dialog.
        var currentBack: (() -> Unit)? = null
        val back = Grn.quiet("Cancelar") { currentBack?.invoke() ?: dialog.dispose() }
        val actions = mutableMapOf<String, JButton>()
        var rowIndex = 0
        // Niveles del selector: inicio, continentes, países de un continente y ciudades de un país.
        lateinit var home: (String?) -> Unit
        // The levels refer to one another for their Back actions, so they are declared first and
        // assigned below, before home(null) is first called.
        lateinit var byContinent: (String?) -> Unit
        lateinit var byCountry: (Continent, String?) -> Unit

        // Each call takes the next grid row, and show resets rowIndex, so components stack in the
        // order the level's body adds them.
        fun add(component: JComponent, gap: Int = 6) {
            val constraints = GridBagConstraints().apply {
                gridx = 0; gridy = rowIndex++; weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL; insets = Insets(0, 0, gap, 0)
            }
            container.add(component, constraints)
        }

        // The button is registered under key so show can move focus back to it. Passing a country
        // code adds its flag, or no icon when flag returns null.
        fun action(key: String, text: String, country: String? = null, run: () -> Unit) {
            val button = Grn.action(text, run)
            button.horizontalAlignment = SwingConstants.LEADING
            button.font = Grn.font(15f, true)
            country?.let { button.icon = flag(it); button.iconTextGap = 12 }
            button.accessibleContext.accessibleName = text
            actions[key] = button; add(button)
        }

        // Picking a location closes the picker first and then calls select, so the consent dialog
        // opens without the picker behind it.
        fun location(key: String, text: String, value: VpnLocation) =
            action(key, text, value.country) { dialog.dispose(); select(value) }

        // This local copy shadows the object-level countryName inside choose, with the same
        // fallback for codes that have no display name.
        fun countryName(locale: Locale, code: String) =
            Locale("", code).getDisplayCountry(locale).ifBlank { I18n.tr("Otras ubicaciones") }

        fun region(locale: Locale, value: VpnLocation) = "${value.city} · ${countryName(locale, value.country)}"

        // Every navigation step rebuilds the list from scratch through this function, with a
        // title, an optional parent level and a focus key.
        fun show(titleValue: String, parent: (() -> Unit)?, focus: String?, body: () -> Unit) {
            currentBack = parent
            title.text = titleValue
            back.text = I18n.tr(if (parent == null) "Cancelar" else "Atrás")
            // Clearing actions together with the components keeps the focus lookup from reaching
            // buttons of the previous level.
            container.removeAll(); actions.clear(); rowIndex = 0
            // Sub-levels get an in-list Back button as well as the footer button. Its key "back"
            // keeps it out of the default focus choice.
            if (parent != null) action("back", "← ${I18n.tr("Atrás")}") { parent() }
            body()
            // A filler row with all the vertical weight pins the buttons to the top instead of
            // spreading them over the viewport.
            val filler = Grn.transparent(BorderLayout())
            val vertical = GridBagConstraints().apply {
                gridx = 0; gridy = rowIndex++; weighty = 1.0
                fill = GridBagConstraints.BOTH
            }
            container.add(filler, vertical)
            container.revalidate(); container.repaint()
            // Deferred until after layout. Focus goes to the requested key first, then to the
            // first enabled non-Back button, then to any enabled button, so returning from a
            // sub-level lands on the entry just left.
            SwingUtilities.invokeLater {
                content.verticalScrollBar.value = 0
                (focus?.let(actions::get) ?: actions.entries.firstOrNull { it.key != "back" && it.value.isEnabled }?.value
                    ?: actions.values.firstOrNull { it.isEnabled })?.requestFocusInWindow()
            }
        }

        // City level: Back returns to the country list of that continent and focuses the country
        // the user came from.
        fun cities(continent: Continent, code: String, name: String, values: List<VpnLocation>) =
            show(name, { byCountry(continent, code) }, null) {
                values.sortedWith(compareBy(collator) { it.city }).forEach {
                    location(it.key, it.city, it)
                }
            }

        // Countries are sorted by their localised display name, not by ISO code, and each shows
        // its flag.
        byCountry = { continent: Continent, focus: String? ->
            show(I18n.tr(continent.title), { byContinent(continent.name) }, focus) {
                groups.getValue(continent).sortedWith(
                    compareBy(collator) { entry -> countryName(locale, entry.key) }).forEach { (code, values) ->
                    val name = countryName(locale, code)
                    action(code, name, code) { cities(continent, code, name, values) }
                }
            }
        }
        // Lists only the continents that have locations. Back returns home with focus on "Ver
        // todas las ubicaciones".
        byContinent = { focus: String? ->
            show(I18n.tr("Ver todas las ubicaciones"), { home("all") }, focus) {
                groups.keys.forEach { continent ->
                    action(continent.name, I18n.tr(continent.title)) { byCountry(continent, null) }
                }
            }
        }
        // The home screen needs a non-empty location list, because auto ends in locations.first().
        // showLocations only calls choose after checking the catalog is not empty.
        home = { focus: String? ->
            show(I18n.tr("Ubicación de la VPN"), null, focus) {
                val byKey = locations.associateBy { it.key }
                // Recommended keys missing from the catalog are dropped. If none are present, up
                // to four European locations in catalog order take their place.
                val typical = RECOMMENDED.mapNotNull(byKey::get).ifEmpty {
                    locations.filter { continentFor(it.country) == Continent.EUROPE }.take(4)
                }
                // The automatic choice prefers a location in the system locale's country. For
                // example, a machine with locale country ES picks the first Spanish location,
                // otherwise the first recommended one, otherwise the first in the catalog.
                val auto = locations.firstOrNull { it.country == Locale.getDefault().country }
                    ?: typical.firstOrNull() ?: locations.first()
                location("automatic", "${I18n.tr("Automática")} · ${auto.city}", auto)
                // Uses the key saved by publish on the last successful connection. A key no longer
                // in the catalog counts as no previous location.
                val last = I18n.setting("vpn_last_location")?.let(byKey::get)
                if (last != null) {
                    location("last", "${I18n.tr("Última ubicación")} · ${last.city}", last)
                } else {
                    // A disabled placeholder keeps the layout stable, and the fallback focus
                    // search skips it because it is disabled.
                    action("last", I18n.tr("Última ubicación · Sin conexiones previas")) {}
                    actions.getValue("last").isEnabled = false
                }
                if (typical.isNotEmpty()) {
                    val label = Grn.label("Recomendadas en Europa", 14f, Grn.muted, true)
                    label.border = BorderFactory.createEmptyBorder(8, 2, 2, 0); add(label)
                    typical.forEach { location(it.key, region(locale, it), it) }
                }
                action("all", I18n.tr("Ver todas las ubicaciones")) { byContinent(null) }
            }
        }

        val backdrop = GrnBackdrop(GrnBackdrop.Style.SECTIONS)
        backdrop.border = BorderFactory.createEmptyBorder(20, 24, 16, 24)
        val header: JComponent = if (note == null) title
            else Grn.vertical(arrayOf<JComponent>(title, Grn.wrap(note, 13f, Grn.muted)), 4)
        header.border = BorderFactory.createEmptyBorder(0, 0, 14, 0)
        backdrop.add(header, BorderLayout.NORTH)
        backdrop.add(content, BorderLayout.CENTER)
        val footer = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 0, 12))
        footer.add(back)
        backdrop.add(footer, BorderLayout.SOUTH)
        // Escape behaves like the footer button: it goes up one level, and at the top it disposes
        // the dialog.
        backdrop.registerKeyboardAction({ currentBack?.invoke() ?: dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        Grn.arrowNavigation(backdrop)
        dialog.contentPane = backdrop; ClientTheme.applyTheme(backdrop)
        dialog.setSize(520, 620)
        dialog.setLocationRelativeTo(owner)
        // The home screen must be built before setVisible. On a modal dialog that call blocks
        // until the picker closes.
        home(null); dialog.isVisible = true
    }

    /**
     * Maps ISO country codes to picker groups. Each code list is split on spaces into a set, and
     * an empty list gives an empty set, so OTHER matches nothing directly.
     */
    private enum class Continent(val title: String, codes: String) {
        EUROPE("Europa", "AD AL AT AX BA BE BG BY CH CZ DE DK EE ES FI FO FR GB GG GI GR HR HU IE IM IS IT JE LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SJ SK SM TR UA VA"),
        NORTH_AMERICA("América del Norte", "AG AI AW BB BL BM BQ BS BZ CA CR CU CW DM DO GD GL GP GT HN HT JM KN KY LC MF MQ MS MX NI PA PM PR SV SX TC TT US VC VG VI"),
        SOUTH_AMERICA("América del Sur", "AR BO BR CL CO EC FK GF GY PE PY SR UY VE"),
        ASIA("Asia", "AE AF AM AZ BD BH BN BT CC CN CX CY GE HK ID IL IN IO IQ IR JO JP KG KH KP KR KW KZ LA LB LK MM MN MO MV MY NP OM PH PK PS QA SA SG SY TH TJ TL TM TW UZ VN YE"),
        OCEANIA("Oceanía", "AS AU CK FJ FM GU KI MH MP NC NF NR NU NZ PF PG PN PW SB TK TO TV UM VU WF WS"),
        AFRICA("África", "AO BF BI BJ BW CD CF CG CI CM CV DJ DZ EG EH ER ET GA GH GM GN GQ GW KE KM LR LS LY MA MG ML MR MU MW MZ NA NE NG RE RW SC SD SH SL SN SO SS ST SZ TD TG TN TZ UG YT ZA ZM ZW"),
        OTHER("Otras ubicaciones", "");
        val countries = codes.split(' ').filter(String::isNotBlank).toSet()
    }

    /**
     * Returns the first continent whose set contains the code. Codes in no list, including unknown
     * ones, end up in OTHER.
     */
    private fun continentFor(country: String) = Continent.values().firstOrNull { country in it.countries }
        ?: Continent.OTHER

    // Escudo de la VPN, pintado cada vez con el color que devuelve [color].
    private class ShieldIcon(private val size: Int, private val color: () -> Color) : Icon {
        /**
         * The icon is square, so its width and height are both the size passed to the constructor.
         */
        override fun getIconWidth() = size
        override fun getIconHeight() = size
        /**
         * Draws on a copy of Graphics so the translate, scale and stroke never leak to the
         * component. The finally block frees the copy even when painting throws.
         */
        override fun paintIcon(c: java.awt.Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                // Paths are written in a 24-unit box and scaled to the real size. At size 20 the
                // factor is 20/24, about 0.83, and at 16 it is about 0.67.
                Grn.paintQuality(g2); g2.translate(x, y); g2.scale(size / 24.0, size / 24.0)
                g2.color = color()
                g2.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g2.draw(java.awt.geom.Path2D.Float().apply {
                    moveTo(12f, 2.5f); lineTo(19.5f, 5.5f); lineTo(19.5f, 11f)
                    curveTo(19.5f, 16f, 16.3f, 19.6f, 12f, 21.5f)
                    curveTo(7.7f, 19.6f, 4.5f, 16f, 4.5f, 11f)
                    lineTo(4.5f, 5.5f); closePath()
                })
                // The check mark is drawn in every state. Only the colour, supplied by the lambda,
                // tells connected apart.
                g2.draw(java.awt.geom.Path2D.Float().apply { // check de "conectado"
                    moveTo(8.8f, 11.8f); lineTo(11.2f, 14.2f); lineTo(15.4f, 9.6f)
                })
            } finally { g2.dispose() }
        }
    }

    // Ubicaciones recomendadas al inicio del selector.
    private val RECOMMENDED = listOf("es-barcelona", "pt-lisbon", "fr-paris", "de-frankfurt")

    /**
     * Needs latest.location. Without it the method returns and shows nothing, which is also why
     * open checks the location before calling it.
     */
    internal fun showConnection(owner: Window, disconnect: () -> Unit) {
        // Only the location is captured once. The traffic figures are read fresh from latest on
        // every timer tick.
        val location = latest.location ?: return
        val locale = if (I18n.english) Locale.ENGLISH else Locale("es", "ES")
        val place = "${location.city} · ${Locale("", location.country).getDisplayCountry(locale)}"
        val dialog = JDialog(owner, I18n.tr("VPN conectada"), Dialog.ModalityType.APPLICATION_MODAL)

        val panel = GrnCard(GridBagLayout())
        fun cell(x: Int, y: Int, component: JComponent, width: Int = 1) {
            panel.add(component, GridBagConstraints().apply {
                gridx = x; gridy = y; gridwidth = width; weightx = 1.0
                anchor = GridBagConstraints.WEST; insets = Insets(0, 0, 6, 12)
            })
        }
        fun metric(caption: String): Pair<JLabel, JLabel> {
            val value = Grn.heading("—", 20f)
            return value to Grn.label(caption, 14f, Grn.muted)
        }
        // Binary units. For example, 1,572,864 bytes is at least 1,048,576, so it shows as 1.5 MB,
        // and 2,048 bytes shows as 2 KB.
        fun size(bytes: Long) = when {
            bytes >= 1024L * 1024 * 1024 -> "%.2f GB".format(bytes / 1_073_741_824.0)
            bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1_048_576.0)
            else -> "%d KB".format(bytes / 1024)
        }
        // Converts bytes per millisecond interval into megabits per second: bytes × 8 / 1,000,000
        // / (interval / 1000) reduces to bytes × 0.008 / interval. For example, 1,875,000 bytes in
        // 1500 ms gives 10.00 Mb/s. Negative deltas are clamped to 0.
        fun rate(interval: Long, bytes: Long) = "%.2f Mb/s".format(bytes.coerceAtLeast(0) * 0.008 / interval)

        val (download, downloadCaption) = metric("Descarga actual")
        val (upload, uploadCaption) = metric("Subida actual")
        val (total, totalCaption) = metric("Datos de esta conexión")
        cell(0, 0, downloadCaption)
        cell(1, 0, uploadCaption)
        cell(0, 1, download)
        cell(1, 1, upload)
        cell(0, 2, totalCaption.apply { border = BorderFactory.createEmptyBorder(8, 0, 0, 0) }, 2)
        cell(0, 3, total, 2)

        val content = GrnBackdrop(GrnBackdrop.Style.SECTIONS)
        content.border = BorderFactory.createEmptyBorder(20, 24, 16, 24)
        val ubicacion = Grn.label(place, 20f, Grn.text, true)
        ubicacion.icon = flag(location.country); ubicacion.iconTextGap = 12
        val header = Grn.vertical(arrayOf<JComponent>(
            Grn.heading("VPN conectada", 22f),
            ubicacion,
            panel,
            Grn.wrap("Todo el tráfico de este equipo pasa por la VPN mientras está conectada.", 13f)), 12)
        content.add(header, BorderLayout.NORTH)

        val actions = Grn.transparent(FlowLayout(FlowLayout.TRAILING, 8, 12))
        actions.add(Grn.quiet("Cerrar") { dialog.dispose() })
        actions.add(Grn.primary("Desconectar VPN") { disconnect(); dialog.dispose() })
        content.add(actions, BorderLayout.SOUTH)

        // The previous sample is needed to turn cumulative byte counters into rates. It is null
        // until the first tick.
        var previous: Triple<Long, Long, Long>? = null // tiempo, bytesIn, bytesOut

        // Swing Timer ticks run on the event thread, so the labels can be updated directly.
        val timer = javax.swing.Timer(1500) {
            val current = latest
            // The window closes itself as soon as the published state leaves CONNECTED, whatever
            // the cause.
            if (current.state != VpnState.CONNECTED) { dialog.dispose(); return@Timer }
            val now = System.currentTimeMillis()
            total.text = size(current.bytesIn + current.bytesOut)
            // Rates need two samples, so they show the dash until the second tick, 1.5 s after
            // opening. The interval is at least 1 ms to avoid dividing by zero.
            previous?.let { (timeMs, previousIn, previousOut) ->
                val interval = (now - timeMs).coerceAtLeast(1)
                download.text = rate(interval, current.bytesIn - previousIn)
                upload.text = rate(interval, current.bytesOut - previousOut)
            }
            // The sample is stored after the rates are computed, so each tick compares against the
            // one before it.
            previous = Triple(now, current.bytesIn, current.bytesOut)
        }
        content.registerKeyboardAction({ dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)

        dialog.contentPane = content; ClientTheme.applyTheme(content)
        dialog.size = Dimension(520, 420); dialog.setLocationRelativeTo(owner)
        // Stopping the timer when the window closes keeps it from firing against a disposed
        // dialog. dispose from the buttons, Escape or the state check all trigger windowClosed.
        dialog.addWindowListener(object : java.awt.event.WindowAdapter() {
            override fun windowClosed(event: java.awt.event.WindowEvent?) { timer.stop() }
        })
        // With an initial delay of 0, the total figure is filled in before the modal setVisible
        // call starts blocking.
        timer.initialDelay = 0; timer.start()
        dialog.isVisible = true
    }

    // Cache de banderas PNG ya escaladas. Ancho 24, alto a ratio (entre 12 y 24).
    private val flags = java.util.concurrent.ConcurrentHashMap<String, Icon>()

    /** Bandera del país (ISO 3166-1 alpha-2) leída de /flags; null si el código no es válido o no hay
     * recurso para ese país. */
    internal fun flag(code: String): Icon? {
        // Only two uppercase ASCII letters are accepted. Lowercase or longer codes return null and
        // get no icon.
        if (!code.matches(Regex("[A-Z]{2}"))) return null
        // Only successful loads are cached. A missing or unreadable resource is looked up again on
        // the next call.
        flags[code]?.let { return it }
        val resource = VpnDialog::class.java.getResourceAsStream("/flags/${code.lowercase()}.png") ?: return null
        // ImageIO.read returns null for data it cannot decode, which here means no flag.
        val source = resource.use(ImageIO::read) ?: return null
        val width = 24
        // The width is fixed at 24 and the height keeps the aspect ratio within 12 to 24. For
        // example, 640×480 gives 18, a square gives 24, and a 3:1 source would give 8, raised to
        // 12.
        val height = (source.height * width / source.width.toDouble()).toInt().coerceIn(12, 24)
        val scaled = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g2 = scaled.createGraphics()
        g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
        g2.drawImage(source, 0, 0, width, height, null)
        // A faint white one-pixel outline at alpha 60 keeps flags with edges close to the
        // background from blending into it.
        g2.color = Color(255, 255, 255, 60); g2.drawRect(0, 0, width - 1, height - 1); g2.dispose()
        val icon = javax.swing.ImageIcon(scaled)
        // A concurrent map tolerates two threads loading the same flag at once. The last one
        // written wins, and both icons are equivalent.
        flags[code] = icon
        return icon
    }
}
