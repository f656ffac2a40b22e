/*
 * Accepts the category picker from a key or button action by sharing one helper with the
 * double-click handler.
 */
package dev.valvitix.desktop.client

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JDialog

import kotlin.jvm.internal.Ref

internal class ChooseCategoryAction(
    private val chosen: Ref.BooleanRef,
    private val dialog: JDialog,
) : AbstractAction() {
    override fun actionPerformed(event: ActionEvent) {
        chooseCategoryAccept(chosen, dialog)
    }
}

/** Marks the choice as accepted and closes the category picker. */
internal fun chooseCategoryAccept(chosen: Ref.BooleanRef, dialog: JDialog) {
    // Set first, so the flag already reads true by the time the dialog is disposed.
    chosen.element = true
    dialog.dispose()
}
