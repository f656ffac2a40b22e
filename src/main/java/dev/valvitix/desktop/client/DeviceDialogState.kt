/*
 * Keeps one device dialog's loaded identity and any revealed key as a char array, with every
 * change made under the instance lock. A key is produced only after a protect callback succeeds.
 * Painting gets copies of the key, and close wipes all state and makes later loads fail.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.client.identity.InstallationIdentity

/** State for one device dialog that can reveal the installation key. */
internal class DeviceDialogState {
    private var identity: InstallationIdentity? = null
    private var visibleKey: CharArray? = null
    var closed = false
        private set

    /** True once an identity has been loaded and the dialog is still open. */
    val ready: Boolean get() = !closed && identity != null
    /** The key may paint only while it is present. */
    val revealed: Boolean get() = !closed && visibleKey != null
    val mac: String? get() = if (closed) null else identity?.mac

    @Synchronized
    fun acceptLoaded(value: InstallationIdentity): Boolean {
        if (closed) return false
        // Zeroes any key revealed for the previous identity before the new identity replaces it.
        hide()
        identity = value
        return true
    }

    /** Reveals the key only for a focused dialog and only after [protect]
     *  succeeded; any failure leaves the key hidden. */
    @Synchronized
    fun reveal(
        focused: Boolean,
        key: (InstallationIdentity) -> String = { it.revealKey() },
        protect: () -> Boolean,
    ): Boolean {
        // Hiding first means every refused or failed path below leaves no earlier key visible.
        hide()
        val value = identity ?: return false
        if (closed || !focused) return false
        val protected = try {
            protect()
        } catch (_: Exception) {
            false
        } catch (_: LinkageError) {
            false
        }
        // closed is checked again after protect returns, so a protect callback that closed the
        // dialog still leaves the key hidden.
        if (!protected || closed) return false
        val generated = runCatching { key(value) }.getOrNull() ?: return false
        visibleKey = generated.toCharArray()
        return true
    }

    /** A defensive copy for painting; the owned array is zeroed by [hide]. */
    @Synchronized
    fun paintingSnapshot(): CharArray? = if (closed) null else visibleKey?.copyOf()

    @Synchronized
    fun hide() {
        // Zeroes the owned array before dropping it so the key characters do not linger. Snapshots
        // handed out are separate copies.
        visibleKey?.fill('\u0000')
        visibleKey = null
    }

    @Synchronized
    fun close() {
        hide()
        identity = null
        closed = true
    }

    override fun toString(): String = "DeviceDialogState(redacted)"
}
