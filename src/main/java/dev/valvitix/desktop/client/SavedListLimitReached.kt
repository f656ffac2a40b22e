/*
 * IllegalStateException subclass with a fixed message about the saved list limit.
 */
package dev.valvitix.desktop.client

class SavedListLimitReached : IllegalStateException("Saved list limit reached")
