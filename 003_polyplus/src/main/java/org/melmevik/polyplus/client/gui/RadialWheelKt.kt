package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
private fun WheelCursor(
    session: WheelSession,
    square: Boolean,
    hubRadius: Dp,
    outer: Dp,
    modifier: Modifier
) {
    val t = theme<RadialTheme>()
    val reduced = LocalReduceMotion.current
    val knob = remember { KnobSpring() }
    val path = remember { Path() }
    val band = t.band
    val accent = t.accent
    val shadow = t.shadow
    val outline = t.outline
    // Steps the knob spring toward the pointer once per frame; with reduced motion it is not used.
    LaunchedEffect(session, reduced) {
        if (reduced) return@LaunchedEffect
        var last = System.nanoTime()
        while (true) {
            withFrameNanos {
                val now = System.nanoTime()
                // A long frame gap is stepped as 0.1 s at most.
                val dt = ((now - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
                last = now
                knob.step(session.pointer, dt)
            }
        }
    }
    Spacer(modifier.drawBehind {
        // With reduced motion the cursor follows the pointer directly instead of the spring.
        val at = if (reduced) session.pointer else knob.position
        val center = Offset(size.width / 2f, size.height / 2f)
        // The pointer position is in dp, relative to the wheel center.
        val tip = Offset(at.x.dp.toPx(), at.y.dp.toPx())
        val hubPx = hubRadius.toPx()
        // Stretch is how far the tip sits between the hub and the outer edge, clamped to 0..1. For
        // example, hub 20px, outer 100px and tip 60px give 0.5. The divisor is at least 1px, so an
        // outer radius no larger than the hub cannot divide by zero.
        val stretch = if (reduced) 0f else ((tip.getDistance() - hubPx) /
                ((outer.toPx() - hubPx).coerceAtLeast(1f))).coerceIn(0f, 1f)

        if (square) drawPixelBand(path, center, tip, hubPx, stretch, band)
        else drawRoundBand(path, center, tip, hubPx, stretch, band)

        // The tip is relative to the wheel center, so adding the center gives canvas coordinates.
        val x = center.x + tip.x
        val y = center.y + tip.y
        if (square) drawPixelCursor(x, y, accent, shadow)
        else drawRoundCursor(x, y, accent, outline, shadow)
    })
}
