package dev.valvitix.desktop.client.vpn

object ProfileRules {
    private val forbidden = setOf(
        "script-security", "up", "down", "route-up", "route-pre-down", "ipchange",
        "tls-verify", "client-connect", "client-disconnect", "learn-address", "auth-user-pass-verify",
        "plugin", "management", "management-client", "log", "log-append", "status",
        "writepid", "cd", "chroot", "daemon", "config", "askpass", "service", "dev-node",
        "tmp-dir", "setenv", "setenv-safe"
    )

    fun sanitize(config: String): String {
        // The limit is 524288 characters; larger profiles are rejected.
        require(config.length < 512 * 1024) { "Perfil VPN demasiado grande." }
        var inlineTag: String? = null
        val kept = config.replace("\r", "").lines().map { line ->
            val text = line.trim()
            // Lines inside an inline block are kept unchecked until the matching closing tag.
            if (inlineTag != null) {
                if (text == "</$inlineTag>") inlineTag = null
                return@map line
            }
            Regex("""^<([a-z-]+)>$""").find(text)?.let {
                require(it.groupValues[1] != "auth-user-pass") { "El perfil VPN no puede incluir credenciales." }
                inlineTag = it.groupValues[1]
                return@map line
            }
            if (text.isEmpty() || text.startsWith("#") || text.startsWith(";")) return@map line
            // The first word is lowercased, so "UP" is rejected like "up". OpenVPN reads an option
            // the same in quotes or after "--", so both are taken off before the check.
            val option = text.split(Regex("""\s+""")).first().trim('"', '\'').removePrefix("--").lowercase()
            require(option !in forbidden) { "El perfil VPN contiene una opción no permitida: $option" }
            // Se descarta el fichero de credenciales indicado tras auth-user-pass.
            if (option == "auth-user-pass") "auth-user-pass" else line
        }
        // An inline block left unclosed rejects the whole profile.
        require(inlineTag == null) { "El perfil VPN está incompleto." }
        require(kept.any { it.trim().startsWith("remote ") }) { "El perfil VPN no indica ningún servidor." }
        // Output always uses "\n" line endings and ends with a newline.
        return kept.joinToString("\n") + "\n"
    }
}
