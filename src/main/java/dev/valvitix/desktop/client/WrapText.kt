package dev.valvitix.desktop.client

import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JTextArea

// Etiqueta de texto con salto de línea cuya altura preferida se calcula contra el ancho
// disponible del contenedor.
class WrapText(value: String, size: Float, color: Color) : JTextArea(value) {
    init {
        putClientProperty(Grn.CUSTOM, true)
        isEditable = false
        isFocusable = false
        lineWrap = true
        wrapStyleWord = true
        isOpaque = false
        border = BorderFactory.createEmptyBorder()
        font = Grn.font(size)
        foreground = color
        disabledTextColor = color
        highlighter = null
    }

    /**
     * Height is capped at the preferred height so box layouts stretch it only horizontally.
     */
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)

    // Ajusta el ancho al espacio interior del contenedor antes de medir, para que la altura
    // preferida corresponda al texto ya envuelto.
    override fun getPreferredSize(): Dimension {
        val container = parent
        // Example: a parent 400 wide with insets 10 and 10 gives 380. With no parent the width is
        // 0 and the current size is used.
        val width = container?.let { it.width - it.insets.left - it.insets.right } ?: 0
        // Resizing only when the width changes avoids layout churn on repeated measurement.
        if (width > 0 && this.width != width) {
            // La altura se deja amplia; solo el ancho condiciona el salto de línea.
            setSize(width, Short.MAX_VALUE.toInt())
        }
        return super.getPreferredSize()
    }
}
