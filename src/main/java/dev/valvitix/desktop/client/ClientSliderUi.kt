/*
 * Paints a slider as a thin rounded track with a round 14-pixel thumb, using colours taken from
 * ClientTheme. BasicSliderUI lays out trackRect and thumbRect before it calls these paint methods.
 * As a result, the accent part of the track ends at the current thumb centre and follows it as the
 * value changes.
 */
package dev.valvitix.desktop.client

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JSlider
import javax.swing.plaf.basic.BasicSliderUI

/** Slider UI that paints a round thumb, with the track in the accent colour up to the thumb. */
class ClientSliderUi(slider: JSlider) : BasicSliderUI(slider) {
    override fun getThumbSize(): Dimension = Dimension(THUMB, THUMB)

    override fun paintTrack(graphics: Graphics) {
        // Painting goes to a copy that is disposed in finally, so the antialiasing hint and colour
        // never leak into the caller's graphics.
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val y = trackRect.y + trackRect.height / 2
            g.color = ClientTheme.outline
            g.fillRoundRect(trackRect.x, y - 2, trackRect.width, 4, 4, 4)
            if (slider.isEnabled) {
                g.color = ClientTheme.accent
                // The filled part runs from the track start to the thumb centre. With trackRect.x
                // 10, thumbRect.x 40 and width 14, end is 47 and the bar is 37 wide. The clamp
                // keeps the width at 0 if the centre lies left of the track.
                val end = thumbRect.x + thumbRect.width / 2
                g.fillRoundRect(
                    trackRect.x,
                    y - 2,
                    (end - trackRect.x).coerceAtLeast(0),
                    4,
                    4,
                    4,
                )
            }
        } finally {
            g.dispose()
        }
    }

    override fun paintThumb(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = if (slider.isEnabled) ClientTheme.accent else ClientTheme.muted
            g.fillOval(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height)
        } finally {
            g.dispose()
        }
    }

    override fun paintFocus(graphics: Graphics) {
        graphics.color = ClientTheme.accent
        graphics.drawRoundRect(
            0,
            0,
            (slider.width - 1).coerceAtLeast(0),
            (slider.height - 1).coerceAtLeast(0),
            8,
            8,
        )
    }

    private companion object {
        const val THUMB = 14
    }
}
