/*
 * Draws the client's icons from Java2D shapes. paint scales the Graphics2D so that the glyph's
 * coordinate box (glyph.viewport units) fills the requested pixel size and sets the color. It then
 * dispatches on the glyph to build paths, ellipses, arcs and rounded rectangles in those units.
 * Stroke widths are given in the same units, so line weight grows with size. The triangle helper
 * builds closed three-point paths, and brand draws the larger mark. Only the transform is put back
 * afterwards: the stroke and color set here stay on g.
 */
package dev.valvitix.desktop.client

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import kotlin.math.cos
import kotlin.math.sin

/**
 * Every symbol the client paints, drawn as vector shapes.
 */
object GrnGlyphs {

    /**
     * Paints [glyph] fitting a `size`-px square whose top-left corner is at the
     * origin of [g], in [color]; the transform is restored on the way out.
     */
    fun paint(g: Graphics2D, glyph: GrnGlyph, size: Float, color: Color) {
        // This is a uniform scale from glyph units to pixels. For example, a 48-px request for a
        // glyph whose viewport is 24 gives a scale of 2, so a 2.0-unit stroke paints 4 px wide.
        // Shape coordinates differ by glyph: TV, MOVIES and SERIES reach 29 units, most others
        // stay within 24, and brand reaches past 100.
        val scale = size / glyph.viewport
        // The transform is captured before scaling so the finally block can restore it even if a
        // shape throws. Stroke and color are not captured.
        val saved = g.transform
        g.scale(scale.toDouble(), scale.toDouble())
        g.color = color
        try {
            when (glyph) {
                GrnGlyph.BRAND -> brand(g)
                GrnGlyph.TV -> {
                    // Every stroked branch uses round caps and joins, so line ends and corners
                    // stay rounded at any scale.
                    g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(RoundRectangle2D.Float(4f, 7f, 24f, 18f, 4f, 4f))
                    val stand = Path2D.Float()
                    stand.moveTo(11f, 29f); stand.lineTo(21f, 29f)
                    stand.moveTo(16f, 25f); stand.lineTo(16f, 29f)
                    g.draw(stand)
                }
                GrnGlyph.MOVIES -> {
                    g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val body = Path2D.Float()
                    body.moveTo(5f, 12f); body.lineTo(27f, 12f)
                    body.lineTo(27f, 26f); body.quadTo(27f, 28f, 25f, 28f)
                    body.lineTo(7f, 28f); body.quadTo(5f, 28f, 5f, 26f); body.closePath()
                    // The second subpath is a tilted quadrilateral above the body, closed back to
                    // (5, 12), followed by two diagonal stripes across it.
                    body.moveTo(5f, 12f); body.lineTo(4f, 6f)
                    body.lineTo(25f, 3f); body.lineTo(26f, 9f); body.closePath()
                    body.moveTo(10f, 5f); body.lineTo(14f, 10f)
                    body.moveTo(18f, 4f); body.lineTo(22f, 9f)
                    g.draw(body)
                    // This filled triangle spans x 13 to 21, is centred on y 21 and points right.
                    g.fill(triangle(13f, 17f, 21f, 21f, 13f, 25f))
                }
                GrnGlyph.SERIES -> {
                    g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val lines = Path2D.Float()
                    lines.moveTo(9f, 4f); lines.lineTo(25f, 4f)
                    lines.moveTo(6f, 8f); lines.lineTo(27f, 8f)
                    g.draw(lines)
                    g.draw(RoundRectangle2D.Float(4f, 12f, 24f, 16f, 4f, 4f))
                    g.fill(triangle(13f, 16f, 21f, 20f, 13f, 24f))
                }
                GrnGlyph.GEAR -> {
                    // Each tooth is the same 4×5 rectangle centred on x 12. It is rotated by tooth
                    // × 45° about the gear centre (12, 12), so eight steps cover the full circle.
                    for (tooth in 0 until 8) {
                        // The transform is reset after each tooth so every rotation starts from
                        // the scaled base. Without the reset, rotations would add up and tooth 2
                        // would land at 0+45+90 = 135° instead of 90°.
                        val at = g.transform
                        g.rotate(Math.toRadians(tooth * 45.0), 12.0, 12.0)
                        g.fill(Rectangle(10, 1, 4, 5))
                        g.transform = at
                    }
                    // The ring is a 16-unit disc minus a 6-unit hole, both centred at (12, 12).
                    // The teeth span y 1 to 6 and the ring's edge is at y 4, so each tooth
                    // overlaps the ring.
                    val gear = Area(Ellipse2D.Float(4f, 4f, 16f, 16f))
                    gear.subtract(Area(Ellipse2D.Float(9f, 9f, 6f, 6f)))
                    g.fill(gear)
                }
                GrnGlyph.LISTS -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val sheet = Path2D.Float()
                    sheet.moveTo(4f, 5f); sheet.lineTo(20f, 5f)
                    sheet.lineTo(20f, 19f); sheet.lineTo(4f, 19f); sheet.closePath()
                    // Each pair is (row y, end x of the text line). Rows 9 and 13 run to x 17, and
                    // row 16 stops at x 15. Every row gets a one-unit bullet at x 7 to 8 and a
                    // line starting at x 11.
                    for (line in listOf(9f to 17f, 13f to 17f, 16f to 15f)) {
                        sheet.moveTo(7f, line.first); sheet.lineTo(8f, line.first)
                        sheet.moveTo(11f, line.first); sheet.lineTo(line.second, line.first)
                    }
                    g.draw(sheet)
                }
                GrnGlyph.INFO -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                    val mark = Path2D.Float()
                    mark.moveTo(12f, 11f); mark.lineTo(12f, 17f)
                    // This 0.2-unit segment with round caps paints as a round dot one stroke wide,
                    // above the stem.
                    mark.moveTo(12f, 7f); mark.lineTo(12f, 7.2f)
                    g.draw(mark)
                }
                GrnGlyph.STAR -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val points = Path2D.Float()
                    // The ten vertices alternate between outer reach 9.5 and inner reach 4.2,
                    // stepping 36° from −90°. Because y grows downward, −90° points straight up.
                    // Point 0 lands at (12, 3.1) and point 1 at about (14.47, 9.20).
                    for (point in 0 until 10) {
                        val reach = if (point % 2 == 0) 9.5 else 4.2
                        val angle = Math.toRadians(-90.0 + point * 36.0)
                        val x = (12 + reach * cos(angle)).toFloat()
                        // With a centre y of 12.6, the star spans y 3.1 at its top tip to about
                        // 20.3 at its lower tips (12.6 + 9.5·sin 54°).
                        val y = (12.6 + reach * sin(angle)).toFloat()
                        if (point == 0) points.moveTo(x, y) else points.lineTo(x, y)
                    }
                    points.closePath()
                    g.draw(points)
                }
                GrnGlyph.HISTORY -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    // Arc angles count counter-clockwise from 3 o'clock. Start 200° with extent
                    // −300° therefore runs clockwise to −100°, leaving a 60° gap at the upper
                    // left. The arrowhead below sits at the 200° end.
                    g.draw(Arc2D.Float(3.5f, 3.5f, 17f, 17f, 200f, -300f, Arc2D.OPEN))
                    val head = Path2D.Float()
                    head.moveTo(3.2f, 8.5f); head.lineTo(4.2f, 12.6f); head.lineTo(7.9f, 10.8f)
                    g.draw(head)
                    val hands = Path2D.Float()
                    // The hands run from (12, 7.5) down to the centre (12, 12), then to (15, 14).
                    hands.moveTo(12f, 7.5f); hands.lineTo(12f, 12f); hands.lineTo(15f, 14f)
                    g.draw(hands)
                }
                GrnGlyph.SEARCH -> {
                    g.stroke = BasicStroke(1.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(4f, 4f, 12f, 12f))
                    // The handle starts about 6.4 units from the lens centre (10, 10). With a
                    // 1.9-unit stroke it meets the lens's 6-unit radius.
                    g.draw(Path2D.Float().apply { moveTo(14.5f, 14.5f); lineTo(20f, 20f) })
                }
                GrnGlyph.LOCK -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(RoundRectangle2D.Float(5f, 10.5f, 14f, 10f, 3f, 3f))
                    val shackle = Path2D.Float()
                    shackle.moveTo(8f, 10.5f); shackle.lineTo(8f, 7.5f)
                    // Both control points sit at y 2.5, so the curve arches between the posts at x
                    // 8 and 16. The posts begin at y 10.5, the body's top edge.
                    shackle.curveTo(8f, 2.5f, 16f, 2.5f, 16f, 7.5f)
                    shackle.lineTo(16f, 10.5f)
                    g.draw(shackle)
                }
                GrnGlyph.BACK -> {
                    g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    // This is a left-pointing chevron with its tip at (8, 12).
                    g.draw(Path2D.Float().apply { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) })
                }
                // Fill ignores the stroke, so the PLAY, PAUSE, STOP, PREVIOUS and NEXT branches
                // set none and keep whatever stroke g already has.
                GrnGlyph.PLAY -> g.fill(triangle(8f, 5f, 19f, 12f, 8f, 19f))
                GrnGlyph.PAUSE -> {
                    g.fill(RoundRectangle2D.Float(6f, 5f, 4f, 14f, 2f, 2f))
                    g.fill(RoundRectangle2D.Float(14f, 5f, 4f, 14f, 2f, 2f))
                }
                GrnGlyph.STOP -> g.fill(RoundRectangle2D.Float(6f, 6f, 12f, 12f, 3f, 3f))
                GrnGlyph.PREVIOUS -> {
                    g.fill(RoundRectangle2D.Float(5f, 5f, 3f, 14f, 2f, 2f))
                    g.fill(triangle(19f, 5f, 9f, 12f, 19f, 19f))
                }
                GrnGlyph.NEXT -> {
                    g.fill(RoundRectangle2D.Float(16f, 5f, 3f, 14f, 2f, 2f))
                    g.fill(triangle(5f, 5f, 15f, 12f, 5f, 19f))
                }
                // All three glyphs share the filled speaker. It is filled before the stroke is set
                // because fill does not use the stroke.
                GrnGlyph.AUDIO, GrnGlyph.VOLUME, GrnGlyph.MUTED -> {
                    val speaker = Path2D.Float()
                    speaker.moveTo(3f, 9f); speaker.lineTo(7f, 9f)
                    speaker.lineTo(12f, 4.5f); speaker.lineTo(12f, 19.5f)
                    speaker.lineTo(7f, 15f); speaker.lineTo(3f, 15f); speaker.closePath()
                    g.fill(speaker)
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    // MUTED gets a cross instead of waves. AUDIO gets only the small wave, and
                    // VOLUME gets the small wave plus a larger outer one.
                    if (glyph == GrnGlyph.MUTED) {
                        val cross = Path2D.Float()
                        cross.moveTo(15f, 9f); cross.lineTo(21f, 15f)
                        cross.moveTo(21f, 9f); cross.lineTo(15f, 15f)
                        g.draw(cross)
                    } else {
                        // This arc runs from −50° to 50° on an 8-unit circle centred at (14, 12),
                        // so it opens to the right of the speaker cone.
                        g.draw(Arc2D.Float(10f, 8f, 8f, 8f, -50f, 100f, Arc2D.OPEN))
                        if (glyph == GrnGlyph.VOLUME) {
                            g.draw(Arc2D.Float(9f, 4.5f, 13f, 15f, -55f, 110f, Arc2D.OPEN))
                        }
                    }
                }
                GrnGlyph.SUBTITLES -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(RoundRectangle2D.Float(3f, 5f, 18f, 14f, 4f, 4f))
                    val lines = Path2D.Float()
                    lines.moveTo(7f, 12f); lines.lineTo(11f, 12f)
                    lines.moveTo(13f, 12f); lines.lineTo(17f, 12f)
                    // The caption bars are two short segments at y 12 and one longer segment at y
                    // 15.5, each started with its own moveTo.
                    lines.moveTo(7f, 15.5f); lines.lineTo(15f, 15.5f)
                    g.draw(lines)
                }
                GrnGlyph.HEART -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val heart = Path2D.Float()
                    heart.moveTo(12f, 20f)
                    // Four cubics go from the bottom tip (12, 20) up the left lobe to the notch
                    // (12, 8), then down the right lobe. The right side mirrors the left about x
                    // 12.
                    heart.curveTo(4f, 14f, 3f, 9f, 6.5f, 6.5f)
                    heart.curveTo(9f, 4.5f, 11f, 6f, 12f, 8f)
                    heart.curveTo(13f, 6f, 15f, 4.5f, 17.5f, 6.5f)
                    heart.curveTo(21f, 9f, 20f, 14f, 12f, 20f)
                    heart.closePath()
                    g.draw(heart)
                }
                GrnGlyph.MUSIC -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(5f, 15f, 5f, 4f))
                    g.draw(Ellipse2D.Float(15f, 13.5f, 5f, 4f))
                    val stems = Path2D.Float()
                    // The stems rise from the first note's right edge at x 10, join a beam to (20,
                    // 3.5), and drop to the second note at y 15.5.
                    stems.moveTo(10f, 17f); stems.lineTo(10f, 5.5f); stems.lineTo(20f, 3.5f)
                    stems.lineTo(20f, 15.5f)
                    g.draw(stems)
                }
                GrnGlyph.HOME -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val house = Path2D.Float()
                    // Roof, walls and door are separate subpaths. This lets the roof reach x 3.5
                    // and 20.5 while the walls stand at x 6 and 18.
                    house.moveTo(3.5f, 11f); house.lineTo(12f, 4f); house.lineTo(20.5f, 11f)
                    house.moveTo(6f, 9.5f); house.lineTo(6f, 20f)
                    house.lineTo(18f, 20f); house.lineTo(18f, 9.5f)
                    house.moveTo(10f, 20f); house.lineTo(10f, 14f); house.lineTo(14f, 14f)
                    house.lineTo(14f, 20f)
                    g.draw(house)
                }
                GrnGlyph.PALETTE -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val outline = Path2D.Float()
                    outline.moveTo(12f, 3f)
                    // The outline sweeps around the left side, cuts in at a notch near (13,
                    // 16–19), then curves up the right side back to (12, 3).
                    outline.curveTo(7f, 3f, 3f, 7f, 3f, 12f)
                    outline.curveTo(3f, 17f, 7f, 21f, 12f, 21f)
                    outline.curveTo(13.2f, 21f, 13.8f, 20f, 13.3f, 19f)
                    outline.curveTo(12.6f, 17.6f, 13.4f, 16f, 15f, 16f)
                    outline.lineTo(16.5f, 16f)
                    outline.curveTo(19f, 16f, 21f, 14f, 21f, 11.5f)
                    outline.curveTo(21f, 6.8f, 17f, 3f, 12f, 3f)
                    g.draw(outline)
                    // Each pair is a dot centre. The 2.8-unit box is shifted back by 1.4 so the
                    // dot sits centred on that point.
                    for (dot in listOf(7.5f to 11f, 9.5f to 7f, 14.5f to 7f, 17f to 11f)) {
                        g.fill(Ellipse2D.Float(dot.first - 1.4f, dot.second - 1.4f, 2.8f, 2.8f))
                    }
                }
                GrnGlyph.DEVICE -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(RoundRectangle2D.Float(5f, 5f, 14f, 10f, 2f, 2f))
                    // The base line spans x 3 to 21, wider than the screen's x 5 to 19.
                    g.draw(Path2D.Float().apply { moveTo(3f, 19f); lineTo(21f, 19f) })
                }
                GrnGlyph.GLOBE -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                    // A narrower ellipse sharing the outer circle's top and bottom forms the
                    // meridian, and the line at y 12 forms the equator.
                    g.draw(Ellipse2D.Float(8f, 3f, 8f, 18f))
                    g.draw(Path2D.Float().apply { moveTo(3.5f, 12f); lineTo(20.5f, 12f) })
                }
                GrnGlyph.CONTRAST -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                    // A PIE arc from 90° through 180° counter-clockwise covers the left half. It
                    // is filled on top of the outline.
                    g.fill(Arc2D.Float(3f, 3f, 18f, 18f, 90f, 180f, Arc2D.PIE))
                }
                GrnGlyph.REFRESH -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    // The arc runs counter-clockwise from 60° to 330°, leaving a gap on the right.
                    // The arrowhead sits near the arc's start point, about (16, 5.1) on the 8-unit
                    // radius.
                    g.draw(Arc2D.Float(4f, 4f, 16f, 16f, 60f, 270f, Arc2D.OPEN))
                    val arrow = Path2D.Float()
                    arrow.moveTo(16f, 3.5f); arrow.lineTo(16.2f, 6.2f); arrow.lineTo(13.4f, 6.8f)
                    g.draw(arrow)
                }
                GrnGlyph.HELP -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                    val query = Path2D.Float()
                    query.moveTo(9.5f, 9.5f)
                    // Two cubics form the hook from (9.5, 9.5) over the top down to (12, 13.8).
                    // The dot uses the same zero-length, round-cap trick as INFO.
                    query.curveTo(9.5f, 6.5f, 14.5f, 6.5f, 14.5f, 9.5f)
                    query.curveTo(14.5f, 11.5f, 12f, 11.5f, 12f, 13.8f)
                    query.moveTo(12f, 16.8f); query.lineTo(12f, 17f)
                    g.draw(query)
                }
                GrnGlyph.DOCUMENT -> {
                    g.stroke = BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val sheet = Path2D.Float()
                    // The outline cuts the corner from (14, 3) to (18, 7). The next subpath draws
                    // the folded flap, and two text lines follow.
                    sheet.moveTo(6f, 3f); sheet.lineTo(14f, 3f); sheet.lineTo(18f, 7f)
                    sheet.lineTo(18f, 21f); sheet.lineTo(6f, 21f); sheet.closePath()
                    sheet.moveTo(14f, 3f); sheet.lineTo(14f, 7f); sheet.lineTo(18f, 7f)
                    sheet.moveTo(9f, 12f); sheet.lineTo(15f, 12f)
                    sheet.moveTo(9f, 15.5f); sheet.lineTo(15f, 15.5f)
                    g.draw(sheet)
                }
                GrnGlyph.SHIELD -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val shield = Path2D.Float()
                    shield.moveTo(12f, 3f)
                    shield.lineTo(19.5f, 6f); shield.lineTo(19.5f, 11.5f)
                    shield.curveTo(19.5f, 16f, 16.5f, 19.5f, 12f, 21f)
                    shield.curveTo(7.5f, 19.5f, 4.5f, 16f, 4.5f, 11.5f)
                    shield.lineTo(4.5f, 6f); shield.closePath()
                    // This open subpath draws a check mark inside the closed shield outline.
                    shield.moveTo(8.8f, 12f); shield.lineTo(11f, 14.2f); shield.lineTo(15.3f, 9.8f)
                    g.draw(shield)
                }
                GrnGlyph.SIGNAL -> {
                    g.stroke = BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    // Both arcs span 45° to 135°, so they are top slices of circles centred at
                    // (12, 15) with radii 10 and 6. The filled dot is centred at (12, 18).
                    g.draw(Arc2D.Float(2f, 5f, 20f, 20f, 45f, 90f, Arc2D.OPEN))
                    g.draw(Arc2D.Float(6f, 9f, 12f, 12f, 45f, 90f, Arc2D.OPEN))
                    g.fill(Ellipse2D.Float(10.6f, 16.6f, 2.8f, 2.8f))
                }
                GrnGlyph.EXPAND, GrnGlyph.SHRINK -> {
                    g.stroke = BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                    val expand = glyph == GrnGlyph.EXPAND
                    for (corner in listOf(
                        4f to 4f, 20f to 4f, 4f to 20f, 20f to 20f
                    )) {
                        // dx and dy are +1 for a left or top corner and −1 for a right or bottom
                        // one, so they always point toward the centre 12.
                        val dx = if (corner.first < 12f) 1f else -1f
                        val dy = if (corner.second < 12f) 1f else -1f
                        // For EXPAND the vertex stays at the corner and the arms run 5 units
                        // inward: top-left gives a vertex at (4, 4) with arms to (9, 4) and (4,
                        // 9). For SHRINK the vertex moves 5 units inward to (9, 9) and the arms
                        // point back out to (4, 9) and (9, 4).
                        val x = if (expand) corner.first else corner.first + 5f * dx
                        val y = if (expand) corner.second else corner.second + 5f * dy
                        val arm = Path2D.Float()
                        arm.moveTo(x + 5f * if (expand) dx else -dx, y)
                        arm.lineTo(x, y)
                        arm.lineTo(x, y + 5f * if (expand) dy else -dy)
                        g.draw(arm)
                    }
                }
            }
        } finally {
            g.transform = saved
        }
    }

    /**
     * closePath adds the third edge, so draw gives a complete outline and fill a full triangle.
     */
    private fun triangle(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Path2D =
        Path2D.Float().apply { moveTo(x1, y1); lineTo(x2, y2); lineTo(x3, y3); closePath() }

    /**
     * Draws the brand mark: a lens of two 84-unit arcs with a play triangle and a dot.
     */
    private fun brand(g: Graphics2D) {
        // Brand coordinates reach x 106 and y 105, and the stroke here is 10 units wide.
        g.stroke = BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        val radius = 42.0
        val halfChord = 36.0
        // rise = √(42² − 36²) = √468 ≈ 21.63, the distance from a circle's centre to a chord 72
        // units wide. startDeg = atan2(21.63, 36) ≈ 31°, so each arc spans 180 − 62 = 118°.
        val rise = Math.sqrt(radius * radius - halfChord * halfChord)
        val startDeg = Math.toDegrees(Math.atan2(rise, halfChord))
        val lens = Path2D.Double()
        // The box top is 43 + 21.63 − 42 = 22.63, which puts this circle's centre at (64, 64.63).
        // The upper arc's ends therefore fall at (28, 43) and (100, 43), with its peak at y 22.63.
        // Passing false keeps the arc a separate subpath.
        lens.append(Arc2D.Double(22.0, 43.0 + rise - radius, 84.0, 84.0, startDeg, 180.0 - 2 * startDeg, Arc2D.OPEN), false)
        // This arc runs 211° to 329° on a circle centred at (64, 63.37). Its ends fall at (28, 85)
        // and (100, 85), and its lowest point is at y 105.37.
        lens.append(Arc2D.Double(22.0, 85.0 - rise - radius, 84.0, 84.0, 180.0 + startDeg, 180.0 - 2 * startDeg, Arc2D.OPEN), false)
        // These lines continue from the lower arc's last point (100, 85), going up to (100, 74)
        // and then left to (79, 74).
        lens.lineTo(100.0, 74.0)
        lens.lineTo(79.0, 74.0)
        g.draw(lens)
        g.fill(triangle(50f, 46f, 74f, 63f, 50f, 80f))
        // The dot is centred at (24, 64), in the gap between the arcs' left ends at x 28.
        g.fill(Ellipse2D.Float(19f, 59f, 10f, 10f))
    }
}
