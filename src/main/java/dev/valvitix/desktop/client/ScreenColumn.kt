/*
 * Lays out its visible children as one vertical column: each child is stretched to a shared inner
 * width, centred horizontally and separated from the next by 12 pixels, with its height taken from
 * Grn.measuredHeight at that width. As a Scrollable that tracks the viewport width but not its
 * height, the panel follows the view's width and scrolls vertically. scrolling() wraps it in a
 * transparent, borderless scroll pane.
 */
package dev.valvitix.desktop.client

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Scrollable
import kotlin.math.max

internal class ScreenColumn(
    private val maximumWidth: Int = Int.MAX_VALUE,
    padding: Int = 32,
) : JPanel(), Scrollable {
    init {
        layout = object : LayoutManager {
            override fun addLayoutComponent(name: String?, comp: Component?) = Unit
            override fun removeLayoutComponent(comp: Component?) = Unit
            override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)
            // The height is the top and bottom insets, plus each visible child's measured height,
            // plus 12 between neighbours, with no gap after the last child. The reported width is
            // capped at 640.
            override fun preferredLayoutSize(parent: Container): Dimension {
                val inner = innerWidth()
                var height = insets.top + insets.bottom
                val visible = components.filter(Component::isVisible)
                visible.forEachIndexed { index, child ->
                    height += heightFor(child, inner) + if (index < visible.lastIndex) 12 else 0
                }
                return Dimension(minOf(maximumWidth, 640), height)
            }

            override fun layoutContainer(parent: Container) {
                val inner = innerWidth()
                // Centres the column. For a width of 800, padding 32 and maximumWidth 560, inner
                // is min(560, 736) = 560 and left is (800 - 560) / 2 = 120.
                val left = (width - inner) / 2
                var y = insets.top
                components.filter(Component::isVisible).forEach { child ->
                    val height = heightFor(child, inner)
                    child.setBounds(left, y, inner, height)
                    y += height + 12
                }
            }
        }
        isOpaque = false
        putClientProperty(Grn.CUSTOM, true)
        border = BorderFactory.createEmptyBorder(padding, padding, padding, padding)
    }

    /**
     * Reads the panel's current size, so the inner width is 0 until the panel is first sized. The
     * max stops insets wider than the panel from giving a negative width.
     */
    private fun innerWidth(): Int = minOf(
        maximumWidth,
        max(0, width - insets.left - insets.right),
    )

    private fun heightFor(child: Component, width: Int): Int = Grn.measuredHeight(child, width)

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int = 24
    /**
     * A page step keeps 48 pixels of overlap, for example 352 for a 400-pixel view, but is never
     * less than one 24-pixel unit.
     */
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        max(24, visibleRect.height - 48)
    override fun getScrollableTracksViewportWidth(): Boolean = true
    override fun getScrollableTracksViewportHeight(): Boolean = false

    fun scrolling(): JScrollPane = JScrollPane(
        this,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER,
    ).also { pane ->
        pane.putClientProperty(Grn.CUSTOM, true)
        pane.isOpaque = false
        pane.viewport.isOpaque = false
        pane.border = BorderFactory.createEmptyBorder()
        pane.verticalScrollBar.unitIncrement = 24
    }
}
