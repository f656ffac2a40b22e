package dev.valvitix.desktop.client

import java.awt.Component
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import javax.swing.JOptionPane

/**
 * Icono y color propios de cada lista de reproducción, con su selector.
 *
 * Los estilos se guardan en list-styles.properties, aparte del archivo de la lista. Esta capa sólo
 * PERSISTE la cosmética; si se puede elegir lo decide ClientAccent.
 */
object ClientListStyles {
    enum class Icon(val key: String, val label: String, val labelEn: String, val glyph: GrnGlyph) {
        TV("tv", "Televisión", "Television", GrnGlyph.TV),
        MOVIES("movies", "Películas", "Movies", GrnGlyph.MOVIES),
        SERIES("series", "Series", "Series", GrnGlyph.SERIES),
        STAR("star", "Estrella", "Star", GrnGlyph.STAR),
        HEART("heart", "Corazón", "Heart", GrnGlyph.HEART),
        MUSIC("music", "Música", "Music", GrnGlyph.MUSIC),
        HOME("home", "Casa", "Home", GrnGlyph.HOME);

        fun text(): String = if (I18n.english) labelEn else label
    }

    data class Style(val icon: Icon, val color: ClientAccent.Option?)

    /** Subida en cada guardado. */
    @Volatile
    var revision = 0L
        private set

    /**
     * A missing colour is written as nothing after the ';', so the stored value always has exactly
     * two ';'-separated parts.
     */
    fun encode(style: Style): String = "${style.icon.key};${style.color?.key ?: ""}"

    fun decode(value: String?): Style? {
        if (value == null) return null
        val parts = value.split(';')
        // A value without exactly two parts, or with an unknown icon key, drops the whole style;
        // an unknown colour key only drops the colour.
        if (parts.size != 2) return null
        val icon = Icon.entries.firstOrNull { it.key == parts[0] } ?: return null
        val color = ClientAccent.Option.entries.firstOrNull { it.key == parts[1] }
        return Style(icon, color)
    }

    /** Claves de estilo cuyas listas ya no existen. */
    fun orphans(stored: Set<String>, valid: Set<String>): Set<String> = stored - valid

    /**
     * Any failure resolving the user base yields null, and then both load and store do nothing.
     */
    private fun file(): Path? = runCatching {
        SavedListRegistry.windowsUserBase().resolve("list-styles.properties")
    }.getOrNull()

    private fun load(): Properties? {
        val properties = Properties()
        runCatching {
            // A missing file gives empty properties; an unreadable one gives null, so that nothing
            // is stored over it.
            val target = file() ?: return properties
            if (Files.isRegularFile(target)) {
                Files.newBufferedReader(target).use { properties.load(it) }
            }
        }.onFailure { return null }
        return properties
    }

    /** Escribe a un archivo temporal aparte para que un fallo no corrompa el bueno. */
    private fun store(properties: Properties): Boolean = runCatching {
        val target = file() ?: return false
        Files.createDirectories(target.parent)
        // The temporary file sits beside the target so the atomic move stays on one file system.
        val temporary = Files.createTempFile(target.parent, ".list-styles-", ".tmp")
        try {
            Files.newBufferedWriter(temporary).use { properties.store(it, null) }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // partial file.
            Files.deleteIfExists(temporary)
        }
        // Reached only once the move succeeded, so the revision never counts a failed write.
        revision++
        true
    }.getOrDefault(false)

    /** El estilo de una lista, o nada. Sin licencia no hay estilo. */
    fun read(id: String): Style? =
        if (ClientAccent.mayChoose()) decode(load()?.getProperty(id)) else null

    /** Guarda (o quita, con null) el estilo. Devuelve si se persistió en este equipo. */
    fun save(id: String, style: Style?): Boolean {
        val properties = load() ?: return false
        if (style == null) properties.remove(id) else properties.setProperty(id, encode(style))
        return store(properties)
    }

    /** Quita los estilos cuya lista ya no existe. */
    fun prune(validIds: Set<String>) {
        val properties = load() ?: return
        val gone = orphans(properties.stringPropertyNames(), validIds)
        // Skips rewriting the file when there is nothing to remove.
        if (gone.isEmpty()) return
        gone.forEach(properties::remove)
        store(properties)
    }

    /** El icono ya teñido para una lista, o null si no tiene estilo propio. */
    fun icon(id: String, size: Int = 28): javax.swing.Icon? {
        val style = read(id) ?: return null
        val color = style.color
        // With no colour of its own, the icon takes the global accent.
        return GrnIcon(style.icon.glyph, size) { color?.color(ClientTheme.light) ?: Grn.accent }
    }

    const val PREMIUM_REQUIRED =
        "Elegir el icono y el color de cada lista es una ventaja de la licencia. " +
            "Con la edición gratuita las listas mantienen su aspecto habitual."

    /**
     * Selector de icono y color. Sin licencia se ofrece la edición de pago y no se toca nada.
     * Ofrece también QUITAR el estilo, para volver al aspecto por defecto.
     */
    fun choose(parent: Component, id: String, seeEdition: () -> Unit) {
        val title = I18n.tr("Icono y color de la lista")!!
        // Without a licence nothing is read or written.
        if (!ClientAccent.mayChoose()) {
            ClientAccent.askForLicence(parent, title, I18n.tr(PREMIUM_REQUIRED)!!, seeEdition)
            return
        }
        val current = decode(load()?.getProperty(id))

        val icons = Icon.values()
        val iconLabels = (listOf(I18n.tr("Sin icono")) + icons.map { it.text() }).toTypedArray()
        // Label 0 is "no icon", so icon labels are shifted by one: HOME, ordinal 6, is label 7.
        val initialIcon = if (current != null) current.icon.ordinal + 1 else 0
        val pickedIcon = JOptionPane.showInputDialog(parent, I18n.tr("Icono de la lista"), title,
            JOptionPane.QUESTION_MESSAGE, null, iconLabels, iconLabels[initialIcon])
            ?: return
        val iconIndex = iconLabels.indexOf(pickedIcon)
        if (iconIndex < 0) return
        if (iconIndex == 0) {
            // Borrado explícito: el usuario vuelve al aspecto por defecto.
            finish(parent, save(id, null))
            return
        }

        val colors = ClientAccent.Option.values()
        val colorLabels = colors.map { it.text() }.toTypedArray()
        // With no saved colour, the dialog starts on the stored global accent.
        val initialColor = current?.color ?: ClientAccent.stored()
        val pickedColor = JOptionPane.showInputDialog(parent, I18n.tr("Color del icono"), title,
            JOptionPane.QUESTION_MESSAGE, null, colorLabels, colorLabels[initialColor.ordinal])
            ?: return
        val colorIndex = colorLabels.indexOf(pickedColor)
        if (colorIndex < 0) return

        // Undoes the one-place shift of the icon labels.
        finish(parent, save(id, Style(icons[iconIndex - 1], colors[colorIndex])))
    }

    private fun finish(parent: Component, saved: Boolean) {
        JOptionPane.showMessageDialog(parent, I18n.tr(
            if (saved) "Aspecto de la lista guardado."
            else "No se pudo guardar el aspecto de la lista en este equipo."))
    }
}
