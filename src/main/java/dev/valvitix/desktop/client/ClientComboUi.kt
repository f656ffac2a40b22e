/*
 * Restyles a Swing combo box with ClientTheme colours on its arrow button, closed value area and
 * popup list. The closed value is drawn by the combo's own renderer, then recoloured and stamped
 * through currentValuePane.
 */
package dev.valvitix.desktop.client

import java.awt.Graphics
import java.awt.Rectangle

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.plaf.basic.BasicArrowButton
import javax.swing.plaf.basic.BasicComboBoxUI
import javax.swing.plaf.basic.ComboPopup

class ClientComboUi : BasicComboBoxUI() {
    override fun createArrowButton(): JButton = BasicArrowButton(
        SwingConstants.SOUTH,
        ClientTheme.surface,
        ClientTheme.surface,
        ClientTheme.muted,
        ClientTheme.surface,
    ).apply {
        putClientProperty("grn.arrow", true)
        // Not focusable, so clicking the arrow leaves keyboard focus on the combo box itself.
        isFocusable = false
        border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
    }

    override fun paintCurrentValueBackground(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        g.color = ClientTheme.surface
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    override fun paintCurrentValue(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        // Index -1 with both flags false asks the renderer for the closed-box value rather than a
        // popup row.
        val rendered = comboBox.renderer
            .getListCellRendererComponent(listBox, comboBox.selectedItem, -1, false, false)
        rendered.font = comboBox.font
        rendered.background = ClientTheme.surface
        rendered.foreground = if (comboBox.isEnabled) ClientTheme.text else ClientTheme.muted
        // The renderer is forced to enabled so it keeps these colours, and a disabled combo shows
        // only through the muted foreground.
        rendered.isEnabled = true
        // The final flag validates only JPanel renderers, so their child components are laid out
        // before painting.
        currentValuePane.paintComponent(
            g,
            rendered,
            comboBox,
            bounds.x,
            bounds.y,
            bounds.width,
            bounds.height,
            rendered is JPanel,
        )
    }

    override fun createPopup(): ComboPopup = super.createPopup().apply {
        list.background = ClientTheme.surface
        list.foreground = ClientTheme.text
        list.selectionBackground = ClientTheme.accent
        list.selectionForeground = ClientTheme.background
    }
}
