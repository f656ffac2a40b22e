/*
 * Accepts the category picker on a double click through the same helper as the action.
 */
package dev.valvitix.desktop.client

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JDialog

import kotlin.jvm.internal.Ref

internal class ChooseCategoryMouseAdapter(
    private val chosen: Ref.BooleanRef,
    private val dialog: JDialog,
) : MouseAdapter() {
    override fun mouseClicked(event: MouseEvent) {
        // Only a click count of exactly 2 accepts, so single and triple clicks do nothing here.
        if (event.clickCount == 2) chooseCategoryAccept(chosen, dialog)
    }
}
