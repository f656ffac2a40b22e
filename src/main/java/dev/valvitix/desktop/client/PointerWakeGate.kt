/*
 * Reports pointer movement only once the pointer has moved a set distance from the last anchor, so
 * small jitter is ignored.
 */
package dev.valvitix.desktop.client

import java.awt.Point
import kotlin.math.hypot

internal class PointerWakeGate(private val thresholdPx: Double) {
    private var anchor: Point? = null

    fun sample(point: Point, inside: Boolean): Boolean {
        val previous = anchor
        // The first sample, or any sample outside the area, only moves the anchor.
        if (previous == null || !inside) {
            anchor = point
            return false
        }

        val distance = hypot(
            (point.x - previous.x).toDouble(),
            (point.y - previous.y).toDouble(),
        )
        // A small move keeps the old anchor, so steps add up: with a 5px threshold, a move from
        // (0,0) to (3,0) returns false and a further move to (3,4) returns true.
        if (distance < thresholdPx) return false

        anchor = point
        return true
    }

    fun reset() {
        anchor = null
    }
}
