/*
 * Three saved list formats; SavedListRecord maps source kinds onto them.
 */
package dev.valvitix.desktop.client

enum class SavedListFormat { M3U, XTREAM, FILE }
