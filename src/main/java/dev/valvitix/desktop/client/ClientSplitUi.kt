/*
 * Replaces the split pane divider with one that fills its area with the theme background. It then
 * draws a single one-pixel outline line through its middle, vertical for side-by-side panes and
 * horizontal for stacked ones.
 */
package dev.valvitix.desktop.client

import java.awt.Graphics

import javax.swing.JSplitPane
import javax.swing.plaf.basic.BasicSplitPaneDivider
import javax.swing.plaf.basic.BasicSplitPaneUI

/** Split pane UI whose divider paints only a thin separator line over the background colour. */
class ClientSplitUi : BasicSplitPaneUI() {
    override fun createDefaultDivider(): BasicSplitPaneDivider =
        object : BasicSplitPaneDivider(this@ClientSplitUi) {
            override fun paint(graphics: Graphics) {
                graphics.color = ClientTheme.background
                graphics.fillRect(0, 0, width, height)
                graphics.color = ClientTheme.outline
                if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
                    graphics.fillRect(width / 2, 0, 1, height)
                } else {
                    graphics.fillRect(0, height / 2, width, 1)
                }
                // Only child components are painted after the line, so the default divider look is
                // never drawn.
                super.paintComponents(graphics)
            }
        }
}
