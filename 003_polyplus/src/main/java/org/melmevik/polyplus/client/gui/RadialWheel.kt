package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion

private const val CANCEL_HINT = "Right click to cancel"

private const val WINDOW_SHARE = 0.34f
private const val HUB_SHARE = 0.44f
private const val HIDDEN_SCALE = 0.9f
private const val HOVER_SCALE = 0.06f
private const val SURFACE_ALPHA = 0.78f
private const val HUB_ALPHA = 0.88f
private const val EMPTY_SURFACE_ALPHA = 0.75f
private const val SHADOW_ALPHA = 0.22f
private const val HALO_ALPHA = 0.05f
private const val HALO_RINGS = 6
private const val ARC_STEP_DEG = 3.0
private const val HOVER_MILLIS = 110
// The largest radius, in physical pixels, that the glass backdrop is drawn for.
private const val MAX_GLASS_RADIUS_PX = 255f
private const val HINT_ALPHA = 0.85f
private const val GLYPH_EM = 10
private const val CURSOR_SHADOW_ALPHA = 0.35f
private const val CURSOR_OUTLINE_ALPHA = 0.85f

/**
 * Radians, 90 and 45 degrees.
 */
private const val QUARTER = PI / 2.0
private const val EIGHTH = PI / 4.0
private val MIN_DIAMETER = 240.dp
private val MAX_DIAMETER = 340.dp
private val WEDGE_GAP = 3.dp
private val HUB_GAP = 8.dp
private val WEDGE_CORNER = 8.dp
private val HOVER_POP = 3.dp
private val ICON_SIZE = 22.dp
private val BELOW_GAP = 14.dp
private val HALO_STEP = 1.5.dp
private val SHADOW_DROP = 2.dp
private val CURSOR_DOT = 4.dp
private val CURSOR_RING = 1.5.dp
private val CURSOR_SHADOW = 7.dp

private const val CURSOR_ARM_UNITS = 3

private const val DEAD_ZONE_SHARE = 0.45f

private const val KNOB_OMEGA = 95f
private const val MAX_SPRING_STEP = 0.1f
private const val SETTLE_EPSILON = 0.0001f

private const val BAND_ALPHA = 0.55f
private const val BAND_THIN = 0.35f
private const val BAND_PIXEL_ROOT = 4f
private const val BAND_PIXEL_TIP = 2f
private val BAND_ROOT = 7.dp
private val BAND_TIP = 2.5.dp

private val PopEasing = CubicBezierEasing(0.0f, 0.55f, 0.45f, 1.0f)

@Composable
fun RadialWheel(
    entries: List<RadialWheelEntry>,
    session: WheelSession,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    below: (@Composable () -> Unit)? = null,
) {
    // Read once per composition and used for the initial visibility and the hover timing.
    val reduced = Motion.reduced
    // Starts fully shown when motion is reduced, otherwise pops in from hidden.
    val visibility = remember { Animatable(if (reduced) 1f else 0f) }
    // Reruns whenever closing flips, so the wheel fades out on close and back in if the close is
    // withdrawn. Motion.reduced is re-read here rather than taken from the captured value.
    LaunchedEffect(session.closing) {
        val target = if (session.closing) 0f else 1f
        if (Motion.reduced) {
            visibility.snapTo(target)
        } else {
            visibility.animateTo(target, tween(120, easing = PopEasing))
        }
    }
    val square = isMinecraftTheme()
    // Glass needs both the liquid glass theme and the backdrop glass option.
    val glass = liquidGlassTheme && hudBackdropGlass
    val ratio = hudPixelRatio
    val shape: Shape = if (square) RectangleShape else CircleShape
    BoxWithConstraints(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        RadialWheelContent(entries, session, square, visibility, below, reduced, glass, ratio, shape, title, subtitle)
    }
}

@Composable
private fun hoverPops(entries: List<RadialWheelEntry>, active: Int, reduced: Boolean): List<State<Float>> =
    entries.indices.map { i ->
        animateFloatAsState(
            if (i == active) 1f else 0f,
            if (reduced) snap() else tween(HOVER_MILLIS),
        )
    }

// Whether a glass disc of this radius stays within the backdrop's pixel limit.
@Composable
private fun fitsGlass(radius: Dp, ratio: Float): Boolean =
    with(LocalDensity.current) { radius.toPx() * ratio <= MAX_GLASS_RADIUS_PX }
