/*
 * IllegalStateException subclass with the fixed message "Saved list changed".
 */
package dev.valvitix.desktop.client

class SavedListChanged : IllegalStateException("Saved list changed")
