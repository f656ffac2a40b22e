/*
 * Holds the client's light or dark palette and applies it to Swing in two ways. applyTheme stores
 * colours, fonts and the option pane UI class as UIManager defaults. It then walks a component
 * tree, setting colours, borders and custom UI delegates on the components it recognises, and
 * finally revalidates and repaints the root. The palette values are read once, when the object is
 * first used, and the slider and split pane UIs read them from here while painting.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSlider
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.AbstractBorder
import javax.swing.plaf.FontUIResource

object ClientTheme {
    /**
     * The palette is light only when the grn.appearance system property equals exactly "light", or
     * the stored appearance setting does when that property is absent. Any other value, or an
     * exception while reading, gives the dark palette.
     */
    val light: Boolean =
        runCatching {
            (System.getProperty("grn.appearance") ?: I18n.setting("appearance")) == "light"
        }.getOrDefault(false)
    /**
     * Picks the light or dark RGB value by the light flag; this.light is needed because the
     * parameter of the same name shadows the property.
     */
    fun tone(
        light: Int,
        dark: Int,
    ): Color = Color(if (this.light) light else dark)
    /**
     * This overload is for colours with transparency: the value is taken as packed ARGB, so its
     * top byte is the alpha.
     */
    fun tone(
        light: Long,
        dark: Long,
    ): Color = Color(if (this.light) light.toInt() else dark.toInt(), true)

    val background: Color = tone(0xf3f7fc, 0x0e141e)
    val surface: Color = tone(0xffffff, 0x192330)
    val outline: Color = tone(0xa6b8cd, 0x354458)
    /**
     * Falls back to the orange accent if the effective accent cannot be read.
     */
    private val accentOption = runCatching { ClientAccent.effective() }.getOrDefault(ClientAccent.Option.ORANGE)
    val accent: Color = accentOption.color(light)
    val brand: Color = tone(0x963e09, 0xff9b54)
    val text: Color = tone(0x152638, 0xf3f5fa)
    val muted: Color = tone(0x435b74, 0xb9c4d5)
    val selectedSurface: Color = ClientAccent.selectedSurface(accentOption, light).let(::Color)

    /**
     * The UIManager values reach components whose UI is installed later, while decorate restyles
     * the components already in the tree under root.
     */
    fun applyTheme(root: Container) {
        listOf("Panel", "Viewport", "OptionPane", "CheckBox", "RadioButton", "List").forEach {
            UIManager.put("$it.background", background)
        }
        listOf(
            "Label",
            "Button",
            "CheckBox",
            "RadioButton",
            "ComboBox",
            "TextField",
            "PasswordField",
            "List",
        ).forEach {
            UIManager.put("$it.foreground", text)
        }
        listOf("Button", "ToggleButton", "ComboBox", "TextField", "PasswordField", "Slider").forEach {
            UIManager.put("$it.background", surface)
        }
        UIManager.put("ToggleButton.foreground", text)
        // Dialog messages and buttons take the same colours and font too.
        UIManager.put("OptionPane.messageForeground", text)
        // Registering the class name makes JOptionPane instances whose UI is created after this
        // call use ClientOptionPaneUi.
        UIManager.put("OptionPaneUI", ClientOptionPaneUi::class.java.name)
        UIManager.put("OptionPane.buttonFont", FontUIResource(Grn.font(14f, true)))
        UIManager.put("OptionPane.messageFont", FontUIResource(Grn.font(14f)))
        UIManager.put("ToggleButton.disabledText", muted)
        UIManager.put("ToggleButton.select", selectedSurface)
        UIManager.put("ComboBox.selectionBackground", selectedSurface)
        UIManager.put("ComboBox.selectionForeground", text)
        UIManager.put("Button.disabledText", muted)
        UIManager.put("CheckBox.disabledText", muted)
        UIManager.put("ComboBox.disabledForeground", muted)
        UIManager.put("TextField.inactiveForeground", muted)
        UIManager.put("List.selectionBackground", selectedSurface)
        UIManager.put("List.selectionForeground", text)
        UIManager.put("List.focusCellHighlightBorder", BorderFactory.createLineBorder(accent, 2))
        // The defaults above are stored before decorate runs, so the UI delegates it installs can
        // read them.
        decorate(root)
        root.revalidate()
        root.repaint()
    }

    /**
     * True when the component sits anywhere inside a JOptionPane, directly or through nested
     * containers.
     */
    private fun inOptionPane(component: Component): Boolean =
        SwingUtilities.getAncestorOfClass(JOptionPane::class.java, component) != null

    private fun decorate(component: Component) {
        // Components marked with Grn.CUSTOM keep their own styling, but their children are still
        // decorated.
        if (component is JComponent && component.getClientProperty(Grn.CUSTOM) == true) {
            component.components.forEach(::decorate)
            return
        }
        // The first matching branch wins, so subclasses must come before their parents. JCheckBox
        // is a JToggleButton, and JPanel, JComboBox and the others are Containers, so moving a
        // branch down would give those components the wrong styling.
        when (component) {
            is JTextArea -> {
                component.background = background
                component.foreground = text
                component.caretColor = accent
                component.selectionColor = selectedSurface
                component.selectedTextColor = text
            }
            is JTextField -> {
                component.background = surface
                component.foreground = text
                component.caretColor = accent
                component.selectionColor = selectedSurface
                component.selectedTextColor = text
                // The FocusOutline padding sets the space between the rounded outline and the
                // text.
                component.border = FocusOutline(Insets(10, 12, 10, 12))
            }
            is JCheckBox -> {
                component.ui = ClientCheckUi()
                component.icon = ClientCheckIcon()
                component.background = background
                component.foreground = text
                component.border = FocusOutline(Insets(10, 8, 10, 8))
                component.isBorderPainted = true
            }
            is JButton -> {
                // Arrow buttons keep their own painting.
                if (component.getClientProperty("grn.arrow") == true) return
                component.ui = ClientButtonUi()
                component.background = surface
                component.foreground = text
                component.border = FocusOutline(Insets(10, 14, 10, 14))
                component.isContentAreaFilled = false
                component.isOpaque = true
                component.isFocusPainted = false
                // Buttons inside a dialog are bold.
                if (inOptionPane(component)) component.font = Grn.font(14f, true)
            }
            is JToggleButton -> {
                component.ui = ClientToggleUi()
                component.background = surface
                component.foreground = text
                component.border = FocusOutline(Insets(10, 12, 10, 12))
                component.isFocusPainted = false
            }
            is JComboBox<*> -> {
                component.ui = ClientComboUi()
                component.background = surface
                component.foreground = text
                component.border = FocusOutline(Insets(6, 8, 6, 8))
            }
            is JSlider -> {
                component.ui = ClientSliderUi(component)
                component.isOpaque = false
                component.background = background
                component.foreground = accent
            }
            is JList<*> -> {
                component.background = background
                component.foreground = text
                component.selectionBackground = selectedSurface
                component.selectionForeground = text
            }
            is JScrollPane -> {
                component.background = background
                // The viewport is coloured as well as the scroll pane, because the viewport shows
                // behind a view smaller than the pane.
                component.viewport.background = background
                component.border = BorderFactory.createLineBorder(outline)
            }
            is JSplitPane -> {
                component.ui = ClientSplitUi()
                component.background = background
                component.border = BorderFactory.createEmptyBorder()
                // A 10-pixel divider puts ClientSplitUi's separator line at offset 5.
                component.dividerSize = 10
            }
            is JPanel -> component.background = background
            is JLabel -> {
                component.foreground = if (component.getClientProperty("grn.muted") == true) muted else text
                // Text-only labels inside a dialog take the same font.
                if (inOptionPane(component) && component.icon == null) {
                    component.font = Grn.font(14f)
                }
            }
            is Container -> component.background = background
        }
        // The subtree below each visited container is decorated, parents before children.
        if (component is Container) component.components.forEach(::decorate)
    }

    /**
     * A border whose space comes from fixed padding. It draws a rounded outline two pixels wide in
     * the accent colour while the component has focus, and one pixel wide in the outline colour
     * otherwise.
     */
    private class FocusOutline(private val padding: Insets) : AbstractBorder() {
        /**
         * Returns a copy so a caller that edits the result cannot change the padding shared by
         * later calls.
         */
        override fun getBorderInsets(component: Component): Insets = padding.clone() as Insets

        /**
         * Fills the caller's Insets in place instead of allocating new ones.
         */
        override fun getBorderInsets(
            component: Component,
            insets: Insets,
        ): Insets {
            insets.top = padding.top
            insets.left = padding.left
            insets.bottom = padding.bottom
            insets.right = padding.right
            return insets
        }

        override fun paintBorder(
            component: Component,
            graphics: Graphics,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
        ) {
            val focused =
                component.hasFocus() ||
                    (
                        component is JComboBox<*> &&
                            component.isFocusOwner
                    )
            val g = graphics.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.color = if (focused) accent else outline
                g.stroke = BasicStroke(if (focused) 2f else 1f)
                // The outline is inset by one pixel and shrunk by three so the 2-pixel stroke,
                // centred on the path, stays inside the bounds. For a 100x40 component the
                // rectangle is 97x37 at (1,1), and the stroke reaches pixels 0 to 99 across. The
                // clamps keep the size at 0 for components under 3 pixels.
                g.drawRoundRect(
                    x + 1,
                    y + 1,
                    (width - 3).coerceAtLeast(0),
                    (height - 3).coerceAtLeast(0),
                    12,
                    12,
                )
            } finally {
                g.dispose()
            }
        }
    }
}
