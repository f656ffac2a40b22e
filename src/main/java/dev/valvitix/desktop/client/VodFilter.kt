/*
 * Lists the VOD filters, each carrying a fixed Spanish label string.
 */
package dev.valvitix.desktop.client

enum class VodFilter(val label: String) {
    ALL("Todos"),
    FAVORITES("Favoritos"),
    CONTINUE("Continuar viendo"),
}
