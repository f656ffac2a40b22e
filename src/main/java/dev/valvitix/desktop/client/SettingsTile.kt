package dev.valvitix.desktop.client

/**
 * One Settings hub destination.
 */
class SettingsTile(
    val label: String,
    val glyph: GrnGlyph,
    val description: String,
    val available: () -> Boolean = { true },
    val run: () -> Unit,
)
