/*
 * Checks the parameters of one Xtream call at construction, so an inconsistent request cannot
 * exist.
 */
package dev.valvitix.core.sources

class XtreamRequest(
    val source: NetworkSource,
    val action: XtreamAction,
    val numericId: String? = null,
) {
    init {
        source.validate()
        require(source.kind == "xtream") { "Expected a Xtream source" }
        val parameter = action.numericIdParameter
        if (parameter != null) {
            // Actions that declare an id parameter need a purely numeric id.
            require(numericId != null && numericId.matches(Regex("[0-9]+"))) { "Invalid content identifier" }
        } else {
            require(numericId == null) { "Unexpected content identifier" }
        }
    }

    /**
     * The source and id are left out, so printing a request shows neither.
     */
    override fun toString(): String = "XtreamRequest($action, [redacted])"
}
