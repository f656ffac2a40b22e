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

/**
 * Shows six bullets until reveal; the key is painted only while active() returns true.
 */
class InlineSecretKey(private val active: () -> Boolean) :
    JLabel("\u2022\u2022\u2022\u2022\u2022\u2022") {
    private var visibleKey: CharArray? = null

    init {
        putClientProperty("grn.custom", true)
        // Keeps the label text from being rendered as HTML.
        putClientProperty("html.disable", true)
        font = Font(Font.MONOSPACED, Font.BOLD, 20)
        foreground = Grn.accent
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
        isOpaque = false
        getAccessibleContext().accessibleName = "Clave privada oculta"
    }

    val isShown: Boolean
        get() = visibleKey != null

    /**
     * Keeps the given array without copying it; conceal or the next reveal zeroes it, so callers
     * must not reuse it.
     */
    fun reveal(key: CharArray) {
        // Zeroes any earlier key before replacing it.
        conceal()
        visibleKey = key
        getAccessibleContext().accessibleName = "Clave privada visible temporalmente"
        revalidate()
        repaint()
    }

    fun conceal() {
        visibleKey?.fill('\u0000')
        visibleKey = null
        getAccessibleContext().accessibleName = "Clave privada oculta"
        repaint()
    }

    // Returns a copy that callers must wipe after use.
    internal fun snapshot(): CharArray? = if (active()) visibleKey?.copyOf() else null

    /**
     * Only the length leaves this method; the copy is zeroed even if reading fails, and 0 means
     * hidden or inactive.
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
     * Pinned to the preferred size so layouts never stretch or squeeze the field.
     */
    override fun getMaximumSize(): Dimension = preferredSize
    override fun getMinimumSize(): Dimension = preferredSize

    /**
     * Reserves six '0' widths plus insets, e.g. charWidth 12 and insets 0 gives 72.
     */
    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        val metrics = getFontMetrics(font)
        return Dimension(
            maxOf(
                base.width,
                metrics.charWidth('0') * 6 +
                    insets.left + insets.right,
            ),
            base.height,
        )
    }

    override fun paintComponent(graphics: Graphics) {
        // Printing always paints the bullets, never the key.
        if (isPaintingForPrint) {
            super.paintComponent(graphics)
            return
        }
        val characters = snapshot() ?: run {
            super.paintComponent(graphics)
            return
        }
        try {
            val g = graphics.create()
            try {
                g.font = font
                g.color = foreground
                // Centres the font vertically, e.g. height 30, font height 24, ascent 19 gives
                // baseline 22.
                val baseline = (height - g.fontMetrics.height) / 2 + g.fontMetrics.ascent
                g.drawChars(characters, 0, characters.size, insets.left, baseline)
            } finally {
                g.dispose()
            }
        } finally {
            // The copy is zeroed even if drawing throws.
            characters.fill('\u0000')
        }
    }

    private var secretAccessibleContext: AccessibleContext? = null

    /**
     * Accessible text reads a fresh snapshot on every call, so it exposes nothing while hidden or
     * inactive.
     */
    override fun getAccessibleContext(): AccessibleContext {
        if (secretAccessibleContext == null) {
            secretAccessibleContext = object : AccessibleJLabel() {
                override fun getAccessibleText(): AccessibleText =
                    object : AccessibleText {
                        override fun getCharCount(): Int = readableCount()
                        override fun getCaretPosition(): Int = -1
                        override fun getSelectionStart(): Int = -1
                        override fun getSelectionEnd(): Int = -1
                        override fun getSelectedText(): String? = null
                        override fun getCharacterAttribute(index: Int): AttributeSet? = null

                        private fun text(part: Int, index: Int, offset: Int): String? =
                            snapshot()?.let { characters ->
                                try {
                                    // An index outside the key gives null; CHARACTER with an
                                    // offset returns the neighbour, or null past either end.
                                    if (index !in characters.indices) return null
                                    when (part) {
                                        AccessibleText.CHARACTER ->
                                            characters.getOrNull(index + offset)?.toString()

                                        // WORD and SENTENCE return the whole key at offset 0 and
                                        // never a previous or next word.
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
                            // Cells are laid out at a fixed '0' width, matching the monospaced
                            // paint.
                            if (index !in 0 until readableCount()) return null
                            val metrics = getFontMetrics(font)
                            return Rectangle(
                                insets.left + index * metrics.charWidth('0'),
                                (height - metrics.height) / 2,
                                metrics.charWidth('0'),
                                metrics.height,
                            )
                        }

                        override fun getIndexAtPoint(point: Point): Int {
                            val metrics = getFontMetrics(font)
                            // coerceAtLeast(1) avoids dividing by zero when the font metrics
                            // report no width.
                            val charWidth = metrics.charWidth('0').coerceAtLeast(1)
                            val index = (point.x - insets.left) / charWidth
                            val bounds = getCharacterBounds(index) ?: return -1
                            // Integer division truncates points left of the inset to index 0, so
                            // the bounds check rejects them.
                            return if (bounds.contains(point)) index else -1
                        }
                    }
            }
        }
        return secretAccessibleContext!!
    }
}
