package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Builds the cached wedge paths and pop offsets for the ring, then draws the shadow, halo rings and wedges.
private fun ringDrawWithCache(
    square: Boolean,
    outer: Dp,
    inner: Dp,
    entries: List<RadialWheelEntry>,
    shadow: Color,
    sector: Float,
    glass: Boolean,
    pops: List<State<Float>>,
    surface: Color,
    accent: Color,
    empty: Color,
    border: Color,
    cache: CacheDrawScope,
): DrawResult {
    val c = Offset(cache.size.width / 2f, cache.size.height / 2f)
    // Square rings use whole-pixel radii.
    val outerPx = if (square) with(cache) { outer.toPx() }.roundToInt().toFloat() else with(cache) { outer.toPx() }
    val innerPx = if (square) with(cache) { inner.toPx() }.roundToInt().toFloat() else with(cache) { inner.toPx() }
    val shadowOffset = Offset(0f, with(cache) { SHADOW_DROP.toPx() })
    val stepPx = with(cache) { HALO_STEP.toPx() }
    val haloStroke = Stroke(width = stepPx)
    // Kept at least one whole pixel so the square edge stays crisp; e.g. 0.75 px per dp rounds up
    // to 1.
    val edgePx = if (square) maxOf(1f, with(cache) { 1.dp.toPx() }.roundToInt().toFloat()) else with(cache) { 1.dp.toPx() }
    val ringStroke = Stroke(width = edgePx)
    // The same half-gap is used for every wedge; a single entry has no gap.
    val halfGap = if (entries.size <= 1) 0f else with(cache) { WEDGE_GAP.toPx() } / 2f
    val popPx = with(cache) { HOVER_POP.toPx() }
    val shadowColor = shadow.copy(alpha = 0.22f)
    val haloColor = shadow.copy(alpha = 0.05f)
    val wedges = entries.indices.map { i ->
        val mid = midAngle(i, sector)
        val start = mid - Math.toRadians((sector / 2f).toDouble())
        // Despite its name, `sweep` is the end angle, not a span; e.g. a 90° sector centred on 0
        // runs from -π/4 to π/4.
        val sweep = mid + Math.toRadians((sector / 2f).toDouble())
        if (square) squareWedgePath(c, innerPx, outerPx, start, sweep, halfGap)
        else wedgePath(c, innerPx, outerPx, start, sweep, halfGap, with(cache) { WEDGE_CORNER.toPx() })
    }
    // Full-size offsets at pop 1; each is scaled by the current pop at draw time.
    val popOffsets = entries.indices.map { i ->
        val mid = midAngle(i, sector)
        Offset((cos(mid) * popPx).toFloat(), (sin(mid) * popPx).toFloat())
    }
    return cache.onDrawBehind {
        // The solid drop shadow is skipped for the glass look; the halo rings are always drawn.
        if (square) {
            if (!glass) {
                drawRect(
                    shadowColor,
                    topLeft = c + shadowOffset - Offset(outerPx, outerPx),
                    size = Size(outerPx * 2, outerPx * 2)
                )
            }
            // Each halo stroke is `stepPx` wide and centred on `r`, so six of them stack edge to
            // edge outward from the ring.
            for (k in 1..6) {
                val r = outerPx + k * stepPx
                drawRect(
                    haloColor,
                    topLeft = c + shadowOffset - Offset(r, r),
                    size = Size(r * 2, r * 2),
                    style = haloStroke
                )
            }
        } else {
            if (!glass) {
                drawCircle(shadowColor, outerPx, c + shadowOffset)
            }
            for (k in 1..6) {
                drawCircle(
                    haloColor,
                    radius = outerPx + k * stepPx,
                    center = c + shadowOffset,
                    style = haloStroke
                )
            }
        }
        // Pop values are read only in this draw block, so animating them redraws without
        // rebuilding the cached paths. `pops` needs at least one item per entry.
        wedges.forEachIndexed { i, path ->
            val pop = pops[i].value
            // Enabled wedges blend from the surface colour towards the accent as they pop; disabled ones use `empty`.
            val fill = if (entries[i].enabled) lerp(surface, accent, pop) else empty
            translate(popOffsets[i].x * pop, popOffsets[i].y * pop) {
                drawPath(path, color = fill)
                // The edge switches to the accent once the pop passes halfway.
                drawPath(path, color = if (pop > 0.5f) accent else border, style = ringStroke)
            }
        }
    }
}

// Helpers for squareWedgePath: they step through the corner angles π/4 + i·π/2 that lie before the wedge's end.
private fun nextSquareIndex(i: Int) = i + 1

private fun nextSquareAngle(i: Int) = Math.PI / 4 + i * (Math.PI / 2)

private fun isSquareAngleBefore(end: Double, angle: Double) = angle < end

// Moves a slot out along its direction by `radius`, rounded to whole pixels.
private fun Modifier.slotOffset(radius: Dp, dirX: Float, dirY: Float) = offset {
    val r = radius.toPx()
    IntOffset((dirX * r).roundToInt(), (dirY * r).roundToInt())
}

private fun Modifier.slotGraphicsLayer(pop: State<Float>, dirX: Float, dirY: Float, entry: RadialWheelEntry) = graphicsLayer {
    val p = pop.value
    val hover = HOVER_POP.toPx() * p
    translationX = dirX * hover
    translationY = dirY * hover
    // Grows to 1.06× at pop 1.
    val scale = 1f + 0.06f * p
    scaleX = scale
    scaleY = scale
    // Disabled slots are drawn at 55% opacity.
    alpha = if (entry.enabled) 1f else 0.55f
}

// Records the position in the root, used to snap square icons to whole pixels.
private fun Modifier.captureOrigin(origin: FloatArray) = onGloballyPositioned {
    val o = it.positionInRoot()
    // `origin` needs at least two slots, filled with x then y.
    origin[0] = o.x
    origin[1] = o.y
}

// Paints the icon behind the slot's own content. When `square`, the drawing is shifted so it
// lands on whole pixels of the root.
private fun Modifier.drawIconBehind(square: Boolean, origin: FloatArray, draw: DrawScope.(Size, Color) -> Unit, ink: Color) = drawBehind {
    if (square) {
        // Shifts by the sub-pixel remainder of the root position, e.g. an origin x of 10.4 shifts
        // by -0.4 so the icon starts on pixel 10. It uses whatever `origin` held when this draw
        // last ran.
        translate(origin[0].roundToInt() - origin[0], origin[1].roundToInt() - origin[1]) {
            draw(size, ink)
        }
    } else draw(size, ink)
}
