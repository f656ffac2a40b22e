/*
 * Holds an immutable snapshot of everything ListLandingScreen.render displays; the defaults
 * describe an uninitialized list with sections disabled, where only changing the list is allowed.
 */
package dev.valvitix.desktop.client

internal data class ListLandingState(
    val name: String = "Mi lista",
    val initialized: Boolean = false,
    val sectionsEnabled: Boolean = false,
    val running: Boolean = false,
    val failed: Boolean = false,
    val message: String = "",
    val progress: String = "",
    val canUpdate: Boolean = false,
    val canCancel: Boolean = false,
    val canChange: Boolean = true,
    val listId: String? = null,
)
