package dev.valvitix.desktop.client

import java.nio.file.Path
import javax.crypto.SecretKey

/**
 * A loaded catalog: its `directory`, the `key` that goes with it, and the row `count`.
 */
class CatalogSnapshot(val directory: Path, val key: SecretKey, val count: Long) {
    // Keeps the key and the directory out of the string form.
    override fun toString() = "CatalogSnapshot($count, [redacted])"
}
