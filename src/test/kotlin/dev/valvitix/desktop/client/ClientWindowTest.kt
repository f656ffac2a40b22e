package dev.valvitix.desktop.client

import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.KeyStroke
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test

/** J1 under a display: the window opens on the home, goes to Settings and back, keeps the player on Space, and closes. */
class ClientWindowTest {
    private fun buttons(root: Container): Sequence<AbstractButton> = root.components.asSequence().flatMap { child ->
        (if (child is AbstractButton) sequenceOf(child) else emptySequence()) + ((child as? Container)?.let(::buttons) ?: emptySequence())
    }

    @Test
    fun `opens on the home, goes to Settings and back through Escape, pauses with Space in the player, and closes`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display")
        // Here the Windows stores fail closed, so the home shows its failed state.
        val window = edt { ClientWindow().apply { isVisible = true } }
        edt {
            assertEquals("home", window.currentScreen)
            buttons(window.navigationCards).single { it.isShowing && it.text == "Ajustes" }.doClick()
            assertEquals("settings", window.currentScreen)
            val root = window.rootPane
            val name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0))
            root.actionMap.get(name).actionPerformed(ActionEvent(root, ActionEvent.ACTION_PERFORMED, null))
            assertEquals("home", window.currentScreen)
            ClientWindow::class.java.getDeclaredMethod("show", String::class.java).apply { isAccessible = true }.invoke(window, "player")
        }
        // Space on the player card goes to the control that holds the keyboard: the pause button
        // keeps the player shown, where Volver would leave it.
        Thread.sleep(500)
        edt {
            val target = window.mostRecentFocusOwner
            for (id in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
                target.dispatchEvent(KeyEvent(target, id, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '))
            }
            assertEquals("player", window.currentScreen)
            window.requestClose()
        }
        // The frame is disposed once the loader and the engine session have closed cleanly.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (edt { window.isDisplayable } && System.nanoTime() < deadline) Thread.sleep(50)
        assertTrue(edt { !window.isDisplayable && window.closing })
    }
}
