package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import kotlin.math.abs
import kotlin.math.max

/** A round knob pulled toward the pointer on an elastic band from the hub. */
@Composable
private fun WheelCursor(session: WheelSession, square: Boolean, hubRadius: Dp, outer: Dp, modifier: Modifier) {
    val accent = OneConfigTheme.accent
    val shadow = OneConfigTheme.current.shadowColor
    val knobRim = Color.White.copy(alpha = 0.85f)
    val bandColor = accent.copy(alpha = accent.alpha * 0.55f)
    val reduced = Motion.reduced
    val knob = remember(session) { KnobSpring() }
    val band = remember { Path() }

    // Steps the knob spring once per frame; it springs back to the centre while the session closes.
    LaunchedEffect(session, reduced) {
        // With reduced motion the spring is never stepped, so the knob does not follow the
        // pointer.
        if (reduced) return@LaunchedEffect
        var last = System.nanoTime()
        while (true) {
            withFrameNanos {
                val t = System.nanoTime()
                // Clamping dt keeps a long frame gap from making one oversized spring step. A 250
                // ms stall is stepped as 0.1 s, and a negative gap as 0.
                val dt = ((t - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
                last = t
                knob.step(if (session.closing) Offset.Zero else session.pointer, dt)
            }
        }
    }

    Spacer(modifier.drawBehind {
        val center = size.center
        val tip = center + knob.position
        val stretch = (knob.velocity / TUMBLE_MAX_SPEED).coerceIn(0f, 1f)

        // The band is drawn first so the knob covers its tip.
        drawRoundBand(band, center, knob.position, hubRadius.toPx(), stretch, bandColor)

        // The knob with its shadow, centred on the tip.
        val r = KNOB_RADIUS.toPx()
        drawCircle(shadow, radius = r, center = tip + Offset(2.dp.toPx(), 2.5.dp.toPx()))
        drawCircle(accent, radius = r, center = tip + Offset(1.5.dp.toPx(), 2.dp.toPx()))
        drawCircle(Color.White, radius = r, center = tip + Offset(0f, 0.5.dp.toPx()))
        val arrowR = ARROW_RADIUS.toPx()
        val arrow = Path().apply {
            moveTo(-arrowR + tip.x, arrowR * 0.5f + tip.y)
            lineTo(arrowR + tip.x, arrowR * 0.5f + tip.y)
            lineTo(tip.x, -arrowR + tip.y)
            close()
        }
        drawPath(arrow, accent)
        drawCircle(knobRim, radius = r, center = tip + Offset(0f, 0.5.dp.toPx()), style = Stroke(1.2.dp.toPx()))
    })
}

/** Where the band begins - where it first meets the hub, so it vanishes inside it. */
private fun bandStart(tip: Offset, hubPx: Float, square: Boolean): Offset? {
    val distance = tip.getDistance()
    // A zero-length tip has no direction, and dividing by it would give NaN.
    if (distance < 0.001f) return null
    val dir = tip / distance
    // For a square hub, the distance to the edge grows off-axis. At 45° both components are about
    // 0.707, so enter is about 1.41 × hubPx.
    val enter = if (square) hubPx / max(abs(dir.x), abs(dir.y)) else hubPx
    // The tip is still inside the hub, so no band is drawn.
    if (distance <= enter) return null
    return dir * enter
}

/** Draws the band as a tapered quad from the hub's edge to the tip. */
private fun DrawScope.drawRoundBand(
    path: Path,
    center: Offset,
    travel: Offset,
    hubPx: Float,
    stretch: Float,
    color: Color,
) {
    val start = bandStart(travel, hubPx, square = false) ?: return
    // This division is nonzero because bandStart returned non-null.
    val dir = travel / travel.getDistance()
    val perp = Offset(-dir.y, dir.x)
    // The root narrows with speed. At full stretch it is 65% of BAND_ROOT.
    val rootHalf = BAND_ROOT.toPx() * (1f - stretch * 0.35f) / 2f
    val tipHalf = BAND_TIP.toPx() / 2f
    val root = center + start
    val tip = center + travel
    // The path is remembered across frames, so the previous band must be cleared.
    path.reset()
    path.moveTo(root.x + perp.x * rootHalf, root.y + perp.y * rootHalf)
    path.lineTo(tip.x + perp.x * tipHalf, tip.y + perp.y * tipHalf)
    path.lineTo(tip.x - perp.x * tipHalf, tip.y - perp.y * tipHalf)
    path.lineTo(root.x - perp.x * rootHalf, root.y - perp.y * rootHalf)
    path.close()
    drawPath(path, color)
}
