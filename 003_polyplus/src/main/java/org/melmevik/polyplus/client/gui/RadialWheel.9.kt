package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.min
import org.melmevik.oneconfig.internal.ui.components.liquidGlass

// Body of the wheel's box content: sizes the wheel, keeps the session in step, draws the ring,
// slots, hub, cursor and the optional below-wheel content.
@Composable
@Suppress("detekt.CognitiveComplexMethod")
private fun BoxWithConstraintsScope.radialWheelBody(
    entries: List<RadialWheelEntry>,
    session: WheelSession,
    square: Boolean,
    visibility: Animatable<Float, AnimationVector1D>,
    below: (@Composable () -> Unit)?,
    reduced: Boolean,
    glass: Boolean,
    ratio: Float,
    shape: Shape,
    title: String,
    subtitle: String,
) {
    val n = entries.size
    // With no entries the arc is 0 rather than 360/0, which would be Infinity; six entries give 60
    // degrees each.
    val arc = if (n == 0) 0f else 360f / n
    // Dial sized to the available space and clamped; the hub is a fixed fraction of the dial.
    val diameter = min(maxWidth, maxHeight) * 0.34f
    val boundedDiameter = diameter.coerceIn(MIN_DIAMETER, MAX_DIAMETER)
    // For example, a 600dp limiting side gives 204dp before clamping; if unclamped, the hub is
    // 89.76dp.
    val hubSize = boundedDiameter * 0.44f
    val radius = boundedDiameter / 2 // outer radius
    val innerRadius = hubSize / 2 + HUB_GAP // band inner edge sits just outside the hub
    val hubRadius = hubSize.value / 2f
    val currentSelected = session.selected

    // Keeps the session's cursor model in step with the wheel's geometry and enabled entries;
    // resets the steer whenever any of it changes.
    @Suppress("detekt.SideEffectInInitializer")
    SideEffect {
        val enabled = entries.map { it.enabled }
        // For example, an 88dp hub gives a hubRadius of 44 and a dead zone of 19.8.
        val deadZone = hubRadius * 0.45f
        // Only a real change resets the steer, so ordinary recompositions keep the cursor where it
        // is.
        if (session.radius != radius || session.square != square || session.deadZone != deadZone || session.enabled != enabled) {
            session.radius = radius
            session.square = square
            session.deadZone = deadZone
            session.enabled = enabled
            session.steer(Offset.Zero)
        }
    }

    Box(
        modifier = Modifier.size(boundedDiameter).graphicsLayer { radialWheelFade(visibility, this) },
        contentAlignment = Alignment.Center,
    ) {
        val pops = hoverPops(entries, currentSelected, reduced)
        // One full-size glass sheet behind the wheel content, when glass fits.
        if (glass && fitsGlass(radius, ratio)) {
            Box(Modifier.size(boundedDiameter).liquidGlass(shape, true))
        }
        WheelRing(entries, pops, arc, radius, innerRadius, glass, square)
        // Slots come after the ring, so the Box draws them on top of it.
        entries.forEachIndexed { index, entry ->
            WheelSlot(entry, index == currentSelected, arc, index, pops[index], radius, innerRadius, square, ratio)
        }
        // getOrNull leaves the hub empty when currentSelected lies outside the entries. The hub
        // tests glass against its own radius, so it can lose glass while the ring keeps it.
        WheelHub(entries.getOrNull(currentSelected), title = title, subtitle = subtitle, size = hubSize, shape = shape, glass = glass && fitsGlass(hubSize / 2, ratio), square = square, ratio = ratio)
        // Cursor overlay across the whole wheel.
        WheelCursor(session, square, hubSize / 2, radius, Modifier.matchParentSize())
    }
    // Below-wheel content, offset down by the wheel's outer radius plus a fixed gap.
    if (below != null) {
        Box(
            modifier = Modifier
                .offset(y = radius + BELOW_GAP)
                .graphicsLayer { radialWheelBelowFade(visibility, this) },
            contentAlignment = Alignment.TopStart,
        ) { below() }
    }
}
