package dev.valvitix.desktop.client

/** Runs an action again only while it is still valid; validity is checked again before running. */
class RedirectRetry(
	private val valid: () -> Boolean,
	val operation: CatalogOperation = CatalogOperation.IMPORT,
	private val action: () -> Unit
) {
	/**
	 * Lets callers omit the operation, which then defaults to IMPORT.
	 */
	constructor(valid: () -> Boolean, action: () -> Unit) : this(valid, CatalogOperation.IMPORT, action)

	fun canRetry(): Boolean = valid()

	fun retry() {
		// Validity is checked again here; if it lapsed after canRetry, nothing runs.
		if (valid()) action()
	}

	/** Does not expose the wrapped closures. */
	override fun toString(): String = "RedirectRetry([redacted])"
}
