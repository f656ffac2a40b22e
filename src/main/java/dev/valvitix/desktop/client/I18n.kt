package dev.valvitix.desktop.client

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Interface language and the user's settings. The Spanish text is the key; in English the
 * bundled table gives its translation, and a text without one shows as written.
 */
internal object I18n {
    @Volatile
    var english: Boolean = false
        private set

    @Volatile
    private var table: Map<String, String> = emptyMap()

    /** Null leaves the interface in Spanish, as when grn.language is absent. */
    fun start(english: Boolean?) {
        if (english != true) return
        table = I18n::class.java.getResourceAsStream("/i18n/en.json")!!.reader(Charsets.UTF_8).use { input ->
            JsonParser.parseReader(input).asJsonObject.entrySet().associate { it.key to it.value.asString }
        }
        this.english = true
    }

    fun tr(text: String): String = if (english) table[text] ?: text else text

    /** Null when the setting is absent or the settings cannot be read. */
    fun setting(key: String): String? = load()?.getProperty(key)

    /** True once the value is written to this computer's settings. */
    @Synchronized
    fun saveSetting(key: String, value: String): Boolean = runCatching {
        val target = file() ?: return false
        // Settings that cannot be read are not stored over.
        val properties = load() ?: return false
        properties.setProperty(key, value)
        Files.createDirectories(target.parent)
        // The temporary file sits beside the target so the atomic move stays on one file system.
        val temporary = Files.createTempFile(target.parent, ".settings-", ".tmp")
        try {
            Files.newBufferedWriter(temporary).use { properties.store(it, null) }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(temporary)
        }
        true
    }.getOrDefault(false)

    /** Without a Windows user base there is no settings file. */
    private fun file(): Path? = runCatching {
        SavedListRegistry.windowsUserBase().resolve("settings.properties")
    }.getOrNull()

    private fun load(): Properties? {
        val properties = Properties()
        runCatching {
            val target = file() ?: return properties
            if (Files.isRegularFile(target)) Files.newBufferedReader(target).use { properties.load(it) }
        }.onFailure { return null }
        return properties
    }
}
