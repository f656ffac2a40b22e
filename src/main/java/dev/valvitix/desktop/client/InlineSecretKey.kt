/*
 * Shows a fixed placeholder until a key is revealed, then paints the key's own characters in
 * monospaced rows of ROW characters. reveal keeps the caller's array, and conceal or a later
 * reveal fills it with NUL characters before dropping it. Painting, sizing checks and accessible
 * text read the key only through snapshot, which yields a copy while the active callback returns
 * true; each copy is wiped in a finally block. The preferred size, the paint and the accessible
 * character bounds share one row layout, so the reported bounds match the painted cells. Printing
 * and the hidden state both fall back to the label's placeholder text.
 */
package dev.valvitix.desktop.client

import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleText
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.text.AttributeSet

class InlineSecretKey(private val active: () -> Boolean) :
    JLabel("\u2022\u2022\u2022\u2022\u2022\u2022") {
    /**
     * The array handed to reveal, not a copy; null means hidden.
     */
    private var visibleKey: CharArray? = null

    init {
        putClientProperty(Grn.CUSTOM, true)
        // Keeps Swing from treating the label text as HTML.
        putClientProperty("html.disable", true)
        font = Font(Font.MONOSPACED, Font.BOLD, 20)
        foreground = Grn.accent
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
        isOpaque = false
        getAccessibleContext().accessibleName = "Clave privada oculta"
    }

    val isShown: Boolean
        get() = visibleKey != null

    fun reveal(key: CharArray) {
        // Wipes any earlier key first, so only one revealed array is ever held.
        conceal()
        visibleKey = key
        getAccessibleContext().accessibleName = "Clave privada visible temporalmente"
        // The preferred size depends on the key length, so layout must be redone.
        revalidate()
        repaint()
    }

    fun conceal() {
        visibleKey?.fill('\u0000')
        visibleKey = null
        getAccessibleContext().accessibleName = "Clave privada oculta"
        revalidate()
        repaint()
    }

    // Returns a copy that callers must wipe after use.
    internal fun snapshot(): CharArray? = if (active()) visibleKey?.copyOf() else null

    /**
     * Gives 0 when hidden or inactive, and wipes the copy even though only its size is read.
     */
    internal fun readableCount(): Int =
        snapshot()?.let { characters ->
            try {
                characters.size
            } finally {
                characters.fill('\u0000')
            }
        } ?: 0

    /**
     * Pinning the minimum and maximum to the preferred size stops layouts from stretching or
     * squeezing the label.
     */
    override fun getMaximumSize(): Dimension = preferredSize
    override fun getMinimumSize(): Dimension = preferredSize

    /**
     * Reserves six '0' widths plus insets while hidden, and the revealed key in rows of up to
     * [ROW] '0' widths, e.g. charWidth 12, insets 0 and a 32-character key give 192 by two rows.
     */
    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        val metrics = getFontMetrics(font)
        val count = visibleKey?.size ?: 0
        return Dimension(
            maxOf(
                base.width,
                metrics.charWidth('0') * count.coerceIn(6, ROW) +
                    insets.left + insets.right,
            ),
            base.height + metrics.height * (rows(count) - 1),
        )
    }

    /**
     * Rounds up to whole rows with at least one, e.g. 0 or 16 characters give 1 row and 17 give 2.
     */
    private fun rows(count: Int): Int = maxOf(1, (count + ROW - 1) / ROW)

    override fun paintComponent(graphics: Graphics) {
        // Print output only ever gets the placeholder, never the key.
        if (isPaintingForPrint) {
            super.paintComponent(graphics)
            return
        }
        // Without a readable copy, the placeholder text is painted as usual.
        val characters = snapshot() ?: run {
            super.paintComponent(graphics)
            return
        }
        try {
            val g = graphics.create()
            try {
                g.font = font
                g.color = foreground
                // Centres the rows vertically, e.g. height 30, one row, font height 24, ascent 19
                // gives baseline 22.
                val lineHeight = g.fontMetrics.height
                val baseline = (height - lineHeight * rows(characters.size)) / 2 + g.fontMetrics.ascent
                // Each pass draws up to ROW characters from start, e.g. a 20-character key draws
                // 16 on the first row and 4 on the second.
                for (start in characters.indices step ROW) {
                    g.drawChars(characters, start, minOf(ROW, characters.size - start), insets.left,
                        baseline + start / ROW * lineHeight)
                }
            } finally {
                g.dispose()
            }
        } finally {
            // Wipes the copy whether drawing succeeds or throws.
            characters.fill('\u0000')
        }
    }

    /**
     * Built on first request and reused after that.
     */
    private var secretAccessibleContext: AccessibleContext? = null

    override fun getAccessibleContext(): AccessibleContext {
        if (secretAccessibleContext == null) {
            secretAccessibleContext = object : AccessibleJLabel() {
                override fun getAccessibleText(): AccessibleText =
                    object : AccessibleText {
                        // Matches the painted text, so it is 0 while hidden or inactive.
                        override fun getCharCount(): Int = readableCount()
                        // No caret or selection is exposed for the key.
                        override fun getCaretPosition(): Int = -1
                        override fun getSelectionStart(): Int = -1
                        override fun getSelectionEnd(): Int = -1
                        override fun getSelectedText(): String? = null
                        override fun getCharacterAttribute(index: Int): AttributeSet? = null

                        private fun text(part: Int, index: Int, offset: Int): String? =
                            snapshot()?.let { characters ->
                                try {
                                    // The index is checked before the offset is applied; an offset
                                    // that then falls outside the key gives null through
                                    // getOrNull.
                                    if (index !in characters.indices) return null
                                    when (part) {
                                        AccessibleText.CHARACTER ->
                                            characters.getOrNull(index + offset)?.toString()

                                        // Both word and sentence give back the whole key, and only
                                        // at offset 0.
                                        AccessibleText.WORD, AccessibleText.SENTENCE ->
                                            if (offset == 0) String(characters) else null

                                        else -> null
                                    }
                                } finally {
                                    characters.fill('\u0000')
                                }
                            }

                        override fun getAtIndex(part: Int, index: Int): String? =
                            text(part, index, 0)

                        override fun getAfterIndex(part: Int, index: Int): String? =
                            text(part, index, 1)

                        override fun getBeforeIndex(part: Int, index: Int): String? =
                            text(part, index, -1)

                        override fun getCharacterBounds(index: Int): Rectangle? {
                            // Cells are laid out at a fixed '0' width in rows of ROW, matching the
                            // monospaced paint.
                            val count = readableCount()
                            // E.g. index 17, charWidth 12, font height 24, left inset 0, 2 rows
                            // and component height 60 give x 12, y 30, size 12 by 24.
                            if (index !in 0 until count) return null
                            val metrics = getFontMetrics(font)
                            return Rectangle(
                                insets.left + index % ROW * metrics.charWidth('0'),
                                (height - metrics.height * rows(count)) / 2 + index / ROW * metrics.height,
                                metrics.charWidth('0'),
                                metrics.height,
                            )
                        }

                        override fun getIndexAtPoint(point: Point): Int {
                            val metrics = getFontMetrics(font)
                            val charWidth = metrics.charWidth('0').coerceAtLeast(1)
                            val top = (height - metrics.height * rows(readableCount())) / 2
                            // E.g. point (30, 40), top 6 and font height 24 give row 34 / 24 = 1,
                            // so 16, plus column 30 / 12 = 2, so index 18.
                            val index = (point.y - top) / metrics.height.coerceAtLeast(1) * ROW +
                                (point.x - insets.left) / charWidth
                            val bounds = getCharacterBounds(index) ?: return -1
                            // Integer division truncates points left of the inset or above the rows
                            // into a cell they are not in, so the bounds check rejects them.
                            return if (bounds.contains(point)) index else -1
                        }
                    }
            }
        }
        return secretAccessibleContext!!
    }

    private companion object {
        /** Characters a row of the revealed key holds. */
        const val ROW = 16
    }
}
