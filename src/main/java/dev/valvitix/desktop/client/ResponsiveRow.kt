package dev.valvitix.desktop.client

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager
import javax.swing.JComponent

/**
 * Lays its visible children in a weighted row while the panel is at least [threshold] wide,
 * and stacks them once it is narrower.
 *
 * JComponent children are measured through Grn.measuredHeight -- at the column width when
 * stacked, at their share of the row when side by side.
 */
internal class ResponsiveRow(
    private val threshold: Int,
    private val weights: List<Float>,
    private val gap: Int = 16,
) : LayoutManager {

    private fun horizontal(parent: Container): Boolean =
        parent.width - parent.insets.left - parent.insets.right >= threshold

    private fun visible(parent: Container): List<Component> =
        parent.components.filter(Component::isVisible)

    /**
     * The index counts hidden children too, so hiding one does not shift the weights of later
     * ones. Children past the end of weights weigh 1.
     */
    private fun weight(parent: Container, child: Component): Float =
        parent.components.indexOf(child).let { i -> weights.getOrElse(i) { 1f } }

    /** Invoked with the new orientation whenever it changes during layout. */
    var onModeChange: ((horizontal: Boolean) -> Unit)? = null
    private var horizontalWhenLaidOut: Boolean? = null

    override fun addLayoutComponent(name: String?, comp: Component?) {}

    override fun removeLayoutComponent(comp: Component?) {}

    /**
     * Minimum equals preferred, so the parent is never asked to shrink below the measured content.
     */
    override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)

    override fun preferredLayoutSize(parent: Container): Dimension {
        val insets = parent.insets
        val parts = visible(parent)
        if (parts.isEmpty()) return Dimension(insets.left + insets.right, insets.top + insets.bottom)

        // Orientation follows the parent's current width. Before the first sizing, a width of 0
        // means the children are measured stacked.
        return if (horizontal(parent)) {
            val width = parent.width - insets.left - insets.right
            val totalWeight = parts.sumOf { weight(parent, it).toDouble() }.toFloat()
            val usable = width - gap * (parts.size - 1)
            // Each part is measured at its weighted share of the row.
            val height = parts.maxOf { part ->
                val share = (usable * weight(parent, part) / totalWeight).toInt()
                (part as? JComponent)?.let { sized(it, share) } ?: part.preferredSize.height
            }
            // The reported width is the sum of the preferred widths plus gaps, not the current
            // width, so a wide row does not lock in its own width.
            Dimension(
                parts.sumOf { it.preferredSize.width } + gap * (parts.size - 1) + insets.left + insets.right,
                height + insets.top + insets.bottom,
            )
        } else {
            // A parent narrower than its insets measures children at width 0 rather than a
            // negative width.
            val width = (parent.width - insets.left - insets.right).coerceAtLeast(0)
            val height = parts.sumOf { part -> (part as? JComponent)?.let { sized(it, width) } ?: part.preferredSize.height } +
                gap * (parts.size - 1)
            val longest = parts.maxOf { it.preferredSize.width }
            Dimension(longest + insets.left + insets.right, height + insets.top + insets.bottom)
        }
    }

    /** Height of the component when laid out at the given width. */
    private fun sized(component: JComponent, width: Int): Int = Grn.measuredHeight(component, width)

    override fun layoutContainer(parent: Container) {
        val insets = parent.insets
        val parts = visible(parent)
        val horizontal = horizontal(parent)
        // This also fires on the first layout, because horizontalWhenLaidOut starts out null.
        if (horizontalWhenLaidOut != horizontal) {
            horizontalWhenLaidOut = horizontal
            onModeChange?.invoke(horizontal)
        }
        val width = parent.width - insets.left - insets.right

        if (horizontal) {
            val totalWeight = parts.sumOf { weight(parent, it).toDouble() }.toFloat()
            val usable = width - gap * (parts.size - 1)
            var x = insets.left
            // In a row every part gets the full inner height. When stacked, each part gets its own
            // measured height.
            val height = parent.height - insets.top - insets.bottom
            parts.forEachIndexed { index, part ->
                // The last part takes whatever width remains, so the row always ends exactly
                // at the right edge.
                val partWidth = if (index == parts.lastIndex) {
                    // For example, with width 101, gap 16 and weights 1 and 1, usable is 85. The
                    // first part gets 42 and the last gets 101 - 58 = 43, which absorbs the
                    // rounding.
                    insets.left + width - x
                } else {
                    (usable * weight(parent, part) / totalWeight).toInt()
                }
                part.setBounds(x, insets.top, partWidth, height)
                x += partWidth + gap
            }
        } else {
            var y = insets.top
            parts.forEach { part ->
                val height = (part as? JComponent)?.let { sized(it, width) } ?: part.preferredSize.height
                part.setBounds(insets.left, y, width, height)
                y += height + gap
            }
        }
    }
}
