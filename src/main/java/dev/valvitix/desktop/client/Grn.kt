/*
 * Builds themed Swing components (labels, buttons, tabs, text fields, checkboxes, panels) from one
 * lazily resolved font and colours read from ClientTheme, and most factories tag their result with
 * the CUSTOM client property. arrowNavigation flags a root component and, on its first call,
 * installs one global key dispatcher. Arrow presses on a focused button climb to the nearest
 * flagged ancestor, and moveFocus then picks the closest enabled button in that direction by
 * comparing centre points. askSearch shows a modal dialog whose button callbacks set a local
 * result, and it reads that result once the dialog is disposed. measuredHeight lays a component
 * out at a given width, reads its preferred height and then restores its size.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.KeyboardFocusManager
import java.awt.LayoutManager
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.FocusAdapter

import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.border.AbstractBorder

/** Small factories that keep the client's visual language in one place. */
object Grn {
    /** Client property marking components styled by these factories. */
    const val CUSTOM = "grn.custom"

    /**
     * These values are captured once, when Grn is first initialised, and are not re-read from
     * ClientTheme afterwards.
     */
    val background = ClientTheme.background
    val surface = ClientTheme.surface
    val outline = ClientTheme.outline
    val accent = ClientTheme.accent
    val text = ClientTheme.text
    val muted = ClientTheme.muted
    val focusedSurface = ClientTheme.tone(0xDFEBFA, 0x304055)
    val selectedSurface = ClientTheme.selectedSurface
    val openSurface = ClientTheme.tone(0xE3EDF8, 0x222E3F)
    val danger = ClientTheme.tone(0xB3261E, 0xFF8A80)

    /** Segoe UI when installed, otherwise the look and feel's label font; resolved once. */
    private val base: Font by lazy {
        // If the look and feel defines no Label.font, this falls back to a 12pt Dialog font, and
        // Segoe UI reuses whichever size was found.
        val laf = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)
        // Font enumeration can fail, for example in a headless environment; the empty set then
        // leaves the look-and-feel font in use.
        val families = runCatching {
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .availableFontFamilyNames.toSet()
        }.getOrDefault(emptySet())
        if (families.contains("Segoe UI")) Font("Segoe UI", Font.PLAIN, laf.size) else laf
    }

    /**
     * deriveFont keeps the resolved family and replaces only the style and point size.
     */
    fun font(size: Float, bold: Boolean = false): Font =
        base.deriveFont(if (bold) Font.BOLD else Font.PLAIN, size)

    fun label(value: String, size: Float = 16f, color: Color = text, bold: Boolean = false): JLabel =
        JLabel(value).apply {
            // Text here is literal; never render it as HTML. Set before the font, whose change
            // drops the markup view built for the text.
            putClientProperty("html.disable", true)
            font = font(size, bold)
            foreground = color
            putClientProperty(CUSTOM, true)
        }

    fun heading(value: String, size: Float): JLabel = label(value, size, text, bold = true)

    fun wrap(value: String, size: Float = 16f, color: Color = muted): WrapText = WrapText(value, size, color)

    fun action(value: String, run: () -> Unit): JButton = button(value, ButtonStyle.NORMAL, run)

    fun quiet(value: String, run: () -> Unit): JButton = button(value, ButtonStyle.QUIET, run)

    /**
     * This overrides the 14pt bold font that button sets, so primary buttons are larger.
     */
    fun primary(value: String, run: () -> Unit): JButton = button(value, ButtonStyle.PRIMARY, run).apply {
        font = font(16f, bold = true)
    }

    /**
     * Swing's own fill, border and focus painting are switched off, so GrnButtonUi draws the
     * chosen style; the empty border only adds 10px of vertical and 16px of horizontal padding.
     */
    fun button(value: String, style: ButtonStyle, run: () -> Unit): JButton =
        JButton(value).apply {
            putClientProperty(CUSTOM, true)
            ui = GrnButtonUi(style)
            font = font(14f, bold = true)
            isRolloverEnabled = true
            isFocusPainted = false
            isContentAreaFilled = false
            isOpaque = false
            isBorderPainted = false
            border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
            horizontalAlignment = SwingConstants.CENTER
            // run fires on every action event, including Enter presses routed through
            // enterActivates.
            addActionListener { run() }
            enterActivates(this)
            // Keep the focused button scrolled into view.
            addFocusListener(object : java.awt.event.FocusAdapter() {
                // bounds is in the parent's coordinate space, which is why scrollRectToVisible is
                // called on the parent rather than on the button.
                override fun focusGained(event: java.awt.event.FocusEvent) {
                    (this@apply.parent as? JComponent)?.scrollRectToVisible(this@apply.bounds)
                }
            })
        }

    /**
     * This matches button but with the TAB style on a toggle button, and it has no
     * scroll-into-view focus listener.
     */
    fun tab(value: String, run: () -> Unit): JToggleButton =
        JToggleButton(value).apply {
            putClientProperty(CUSTOM, true)
            ui = GrnButtonUi(ButtonStyle.TAB)
            font = font(14f, bold = true)
            isRolloverEnabled = true
            isFocusPainted = false
            isContentAreaFilled = false
            isOpaque = false
            isBorderPainted = false
            border = BorderFactory.createEmptyBorder(10, 16, 10, 16)
            addActionListener { run() }
            enterActivates(this)
        }

    /**
     * Binds Enter to the button's "pressed"/"released" actions so the
     * keyboard can activate it.
     */
    fun enterActivates(button: AbstractButton) {
        // WHEN_FOCUSED means only the focused button reacts, the same way Space does.
        val inputs = button.getInputMap(JComponent.WHEN_FOCUSED)
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pressed")
        // The key-release binding completes the click; with only the press bound, the button would
        // stay armed and never fire.
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released")
    }

    /**
     * True only when the mouse event lands on an item's cell; the empty
     * area below the rows doesn't count.
     */
    fun onItem(list: JList<*>, event: MouseEvent): Boolean {
        // locationToIndex returns the nearest row even for points past the last one. For example,
        // with three 20px rows, a click at y=90 gives index 2, but that cell spans 40–60, so the
        // result is false.
        val index = list.locationToIndex(event.point)
        if (index < 0) return false
        val bounds = list.getCellBounds(index, index)
        return bounds != null && bounds.contains(event.point)
    }

    /**
     * Arrow keys move focus between the buttons inside [root] by geometry.
     * A single global key event dispatcher serves every registered root.
     */
    fun arrowNavigation(root: JComponent) {
        // Each root is only flagged here; the dispatcher is global and is installed once however
        // many roots register.
        root.putClientProperty(ARROWS, true)
        if (arrowDispatcherInstalled) return
        arrowDispatcherInstalled = true
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addKeyEventDispatcher { event ->
                if (event.id != KeyEvent.KEY_PRESSED || event.modifiersEx != 0) return@addKeyEventDispatcher false
                val direction = when (event.keyCode) {
                    KeyEvent.VK_RIGHT -> 1 to 0
                    KeyEvent.VK_LEFT -> -1 to 0
                    KeyEvent.VK_UP -> 0 to -1
                    KeyEvent.VK_DOWN -> 0 to 1
                    else -> return@addKeyEventDispatcher false
                }
                val owner = event.component
                // If focus is on anything other than a button, such as a text field, the arrows
                // keep their usual editing meaning.
                val button = owner as? AbstractButton ?: return@addKeyEventDispatcher false
                // The flag identifies the zone's root (nearest claiming ancestor);
                // from there we search. A zone with nothing to move to still
                // consumes the key, so focus just stays put.
                var searchRoot: JComponent? = null
                var branch: java.awt.Container? = button.parent
                while (branch != null) {
                    val candidate = branch as? JComponent
                    if (candidate?.getClientProperty(ARROWS) == true) {
                        searchRoot = candidate
                        break
                    }
                    branch = branch.parent
                }
                // Returning false lets the key continue through normal dispatch; returning true
                // below consumes it even when no target is found.
                val zone = searchRoot ?: return@addKeyEventDispatcher false
                moveFocus(zone, direction.first, direction.second)
                true
            }
    }

    /**
     * The flag is never reset, so the dispatcher stays installed for the life of the application.
     */
    private var arrowDispatcherInstalled = false
    private const val ARROWS = "grn.arrows"

    private fun moveFocus(root: JComponent, dx: Int, dy: Int) {
        val component = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return
        // The current focus owner must lie inside the zone, otherwise nothing moves.
        if (!javax.swing.SwingUtilities.isDescendingFrom(component, root)) return
        // All centres are converted into root coordinates so that buttons in different nested
        // panels can be compared.
        val origin = centre(root, component)
        val candidates = mutableListOf<Component>()
        collect(root, candidates)
        val target = candidates
            .filter { it !== component && it.isShowing }
            .mapNotNull { candidate ->
                val point = centre(root, candidate)
                // along is the distance travelled in the pressed direction. Candidates 4px or less
                // ahead, including those level with the origin or behind it, are ignored.
                val along = (point.x - origin.x) * dx + (point.y - origin.y) * dy
                if (along <= 4) return@mapNotNull null
                val across = if (dx != 0) kotlin.math.abs(point.y - origin.y) else kotlin.math.abs(point.x - origin.x)
                // The sideways offset counts 2.5 times as much as forward distance. Moving right
                // from (100,50), a button at (200,50) scores 100, while one at (150,90) scores 50
                // + 40×2.5 = 150, so the first one wins.
                candidate to (along + across * 2.5)
            }
            .minByOrNull { it.second }
            ?.first
        // When no candidate qualifies, focus stays where it is even though the key was consumed.
        target?.requestFocusInWindow()
    }

    /**
     * A component's x and y are relative to its parent, so the conversion starts from the parent.
     */
    private fun centre(root: JComponent, component: Component): Point = javax.swing.SwingUtilities.convertPoint(
        component.parent,
        component.x + component.width / 2,
        component.y + component.height / 2,
        root
    )

    private fun collect(container: Component, into: MutableList<Component>) {
        // The recursion walks hidden containers too; the isShowing filter in moveFocus removes
        // hidden buttons later.
        if (container is AbstractButton && container.isEnabled && container.isFocusable) into += container
        if (container is java.awt.Container) for (child in container.components) collect(child, into)
    }

    /**
     * With password set, a JPasswordField is returned, typed as its JTextField superclass.
     */
    fun field(password: Boolean = false): JTextField =
        (if (password) JPasswordField() else JTextField()).apply {
            putClientProperty(CUSTOM, true)
            font = font(16f)
            background = surface
            foreground = Grn.text
            caretColor = accent
            selectionColor = selectedSurface
            selectedTextColor = Grn.text
            disabledTextColor = muted
            border = FieldBorder()
            // A repaint on every focus change gives the FieldBorder a fresh paint pass whenever
            // the focus state changes.
            addFocusListener(object : FocusAdapter() {
                override fun focusGained(event: FocusEvent) = repaint()
                override fun focusLost(event: FocusEvent) = repaint()
            })
        }

    /** Themed checkbox drawn as a rounded row with its own focus ring. */
    fun check(value: String): JCheckBox = object : JCheckBox(value) {
        // Caps the height at the preferred height so BoxLayout doesn't stretch
        // the row vertically; the width may still fill the panel.
        override fun getMaximumSize(): Dimension =
            Dimension(Int.MAX_VALUE, preferredSize.height)
    }.apply {
        putClientProperty(CUSTOM, true)
        ui = ClientCheckUi()
        icon = ClientCheckIcon()
        iconTextGap = 10
        font = font(14f)
        foreground = Grn.text
        isOpaque = false
        isFocusPainted = false
        // The border pads the row and draws the focus ring itself.
        isBorderPainted = true
        border = object : AbstractBorder() {
            // These insets pad the row on all sides whether or not the ring is drawn.
            override fun getBorderInsets(c: java.awt.Component): Insets = Insets(14, 10, 14, 12)
            override fun paintBorder(c: java.awt.Component, g: java.awt.Graphics, x: Int, y: Int, width: Int, height: Int) {
                // An unfocused checkbox gets padding only, with no outline.
                if (!c.isFocusOwner) return
                val g2 = g.create() as Graphics2D
                try {
                    paintQuality(g2)
                    g2.color = accent
                    g2.stroke = BasicStroke(3f)
                    // Insetting the shape by 2px keeps the 3px stroke inside the border area
                    // instead of clipping at the edge.
                    g2.draw(java.awt.geom.RoundRectangle2D.Float(x + 2f, y + 2f, width - 4f, height - 4f, 24f, 24f))
                } finally {
                    g2.dispose()
                }
            }
        }
        // Repaint so the focus ring follows focus.
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(event: FocusEvent) = repaint()
            override fun focusLost(event: FocusEvent) = repaint()
        })
        enterActivates(this)
    }

    /**
     * Modal themed search prompt. Returns the trimmed query, "" to clear the
     * filters, or null when cancelled.
     */
    fun askSearch(anchor: java.awt.Component, title: String, current: String): String? {
        // getWindowAncestor returns null when the anchor is not in a window, and the dialog then
        // has no owner.
        val owner = javax.swing.SwingUtilities.getWindowAncestor(anchor)
        val dialog = JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL)
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        val input = field().apply { text = current }
        input.accessibleContext.accessibleName = "Buscar por nombre o categoría"
        // The result stays null unless Search or Clear runs, so Cancel, Escape and closing the
        // window all return null.
        var result: String? = null
        val ok = action("Buscar") { result = input.text.trim(); dialog.dispose() }
        val clear = quiet("Quitar filtros") { result = ""; dialog.dispose() }
        // The clear option is offered only when a non-blank query is already active.
        clear.isVisible = current.isNotBlank()
        val cancel = quiet("Cancelar") { dialog.dispose() }
        val body = GrnBackdrop(GrnBackdrop.Style.SECTIONS).apply {
            border = BorderFactory.createEmptyBorder(20, 24, 20, 24)
        }
        val buttons = transparent(FlowLayout(FlowLayout.TRAILING, 8, 0)).apply {
            add(clear)
            add(cancel)
            add(ok)
        }
        body.add(
            vertical(
                arrayOf(heading(title, 22f), label("Nombre o categoría", 14f, muted), input, buttons),
                gap = 10
            )
        )
        dialog.contentPane = body
        // Pressing Enter in the field goes through the same Search callback via doClick.
        input.addActionListener { ok.doClick() }
        // Escape cancels.
        body.registerKeyboardAction(
            { dialog.dispose() },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )
        ClientTheme.applyTheme(body)
        dialog.pack()
        // The width is widened to at least 520px, but never narrowed below its packed size.
        dialog.setSize(maxOf(dialog.width, 520), dialog.height)
        dialog.setLocationRelativeTo(owner)
        // Focus must be set after the dialog is on screen.
        javax.swing.SwingUtilities.invokeLater { input.requestFocusInWindow() }
        // With APPLICATION_MODAL, this call blocks until a callback disposes the dialog, so the
        // return reads the final result.
        dialog.isVisible = true
        return result
    }

    /**
     * Both overloads compile to a JComponent array plus an int, so the vararg version needs a
     * distinct JVM name.
     */
    @JvmName("verticalOf")
    fun vertical(vararg children: JComponent, gap: Int = 12): JPanel = vertical(arrayOf(*children), gap)

    fun vertical(children: Array<JComponent>, gap: Int = 12): JPanel =
        JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            putClientProperty(CUSTOM, true)
            // A strut goes between children only, never after the last one; left alignment keeps
            // BoxLayout from centring mixed-width children.
            children.forEachIndexed { index, child ->
                child.alignmentX = JComponent.LEFT_ALIGNMENT
                add(child)
                if (index < children.size - 1) add(Box.createVerticalStrut(gap))
            }
        }

    fun transparent(layout: LayoutManager): JPanel =
        JPanel(layout).apply {
            isOpaque = false
            putClientProperty(CUSTOM, true)
        }

    /**
     * Preferred height of [component] when laid out at [width]. Two passes so
     * the second reads the width the layout just granted.
     */
    fun measuredHeight(component: java.awt.Component, width: Int): Int {
        // Non-Swing components and widths of zero or less simply report their current preferred
        // height.
        if (component !is JComponent || width <= 0) return component.preferredSize.height
        val snapshot = component.size
        repeat(2) {
            // The current height is kept, but at least 1, so the layout sees a non-empty area.
            component.setSize(width, maxOf(1, component.height))
            invalidateTree(component)
            layoutTree(component)
        }
        val height = component.preferredSize.height
        component.size = snapshot
        return height
    }

    /** Swing layout is lazy about children: invalidating only the holder still reports
     *  the preferred size cached from before the width was granted. */
    private fun invalidateTree(component: java.awt.Container) {
        // Children are invalidated before their parent so that no cached preferred size survives
        // at any depth.
        for (child in component.components) if (child is java.awt.Container) invalidateTree(child)
        component.invalidate()
    }

    private fun layoutTree(component: java.awt.Container) {
        component.doLayout()
        // Invisible children are skipped because they take up no space in the layout.
        for (child in component.components) if (child is java.awt.Container && child.isVisible) layoutTree(child)
    }

    /** Antialiased shapes and text for custom painting. */
    fun paintQuality(g: Graphics2D) {
        // Pure stroke control keeps thin strokes at their exact geometry instead of snapping them
        // to pixels.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    }
}
