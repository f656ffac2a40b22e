/*
 * Distinguishes the two catalog operation kinds: importing and refreshing.
 */
package dev.valvitix.desktop.client

enum class CatalogOperation { IMPORT, REFRESH }
