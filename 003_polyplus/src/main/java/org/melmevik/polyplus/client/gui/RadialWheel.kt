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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import kotlin.math.floor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onPlaced
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import org.melmevik.oneconfig.internal.ui.components.liquidGlass
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.ceil
import kotlin.math.sign
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.unit.min
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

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

/**
 * The label font size. In square mode it is snapped so that its size in pixels (density, font scale and
 * [ratio] applied) is a whole multiple of ten, at least ten; otherwise [size] is returned unchanged.
 */
@Composable
private fun wheelFont(size: TextUnit, square: Boolean, ratio: Float): TextUnit {
    if (!square) return size
    val d = LocalDensity.current
    val pxPerSp = d.density * d.fontScale * ratio
    // At least one step, so the font never snaps to zero. At density 2, font scale 1 and ratio 1,
    // 12sp is 24px, which rounds to 2 steps, giving 20px or 10sp.
    val steps = max(1, (size.value * pxPerSp / 10).roundToInt())
    return (steps * 10 / pxPerSp).sp
}

/** The angle in radians of the middle of slot [index], counted from the top. */
private fun midAngle(index: Int, sector: Float) = Math.toRadians(index * sector - 90.0)

/** The larger of the absolute cosine and sine of [angle]. */
private fun squareReach(angle: Double): Float = max(abs(cos(angle)), abs(sin(angle))).toFloat()

/** Draws the ring of wedge panels behind the wheel's entries. */
@Composable
private fun WheelRing(
    entries: List<RadialWheelEntry>, pops: List<State<Float>>, sector: Float, outer: Dp,
    inner: Dp, glass: Boolean, square: Boolean,
) {
    val to = OneConfigTheme.current
    val accent = OneConfigTheme.accent
    // Glass uses the panel surface; otherwise the popup background at 78% alpha.
    val surface = if (glass) panelSurface else to.popupBackground.copy(alpha = 0.78f)
    // Empty slots use three quarters of the surface alpha, so 0.78 becomes 0.585.
    val empty = surface.copy(alpha = surface.alpha * 0.75f)
    val border = to.borderColor
    val shadow = to.shadowColor
    Spacer(
        Modifier.size(outer * 2).drawWithCache {
            wheelRingCache(
                square, outer, inner, entries, shadow, sector, glass, pops, surface, accent, empty,
                border, this,
            )
        },
    )
}

/**
 * Builds one ring wedge from angle a0 to a1, inset by halfGap along both straight edges, with
 * corners rounded by up to rc.
 */
private fun wedgePath(
    c: Offset, inner: Float, outer: Float, a0: Double, a1: Double, halfGap: Float, rc: Float,
): Path {
    // The gap is measured separately at the rim and at the hub: asin(halfGap / r) is the angle that keeps
    // halfGap of space at radius r. At the hub the ratio is clamped to 1 so asin stays defined.
    val oFil = asin((halfGap / outer).toDouble())
    val oA0 = a0 + oFil
    val oA1 = a1 - oFil
    val iFil = asin((halfGap / inner).coerceAtMost(1f).toDouble())
    val iA0 = a0 + iFil
    val iA1 = a1 - iFil
    // Clamped at zero for when the gaps meet on the inner arc; rc2 then drops to zero.
    val arcLen = (iA1 - iA0).coerceAtLeast(0.0) * inner
    // The corner radius is limited to a third of the ring's width and of the inner arc's length.
    val rc2 = rc.coerceAtMost((outer - inner) / 3f).coerceAtMost((arcLen / 3.0).toFloat()).coerceAtLeast(0f)
    return Path().apply {
        // The path starts past the inner corner so the last curve can round that corner and end
        // back here.
        val begin = wedgeStartEdge(a0, halfGap, c, inner + rc2)
        moveTo(begin.x, begin.y)
        val ebO = wedgeStartEdge(a0, halfGap, c, outer - rc2)
        lineTo(ebO.x, ebO.y)
        // Each corner is rounded by a quadratic curve with the sharp corner point as its control point.
        quadraticTo(
            wedgeStartEdge(a0, halfGap, c, outer).x, wedgeStartEdge(a0, halfGap, c, outer).y,
            wedgePolar(c, outer, oA0 + rc2 / outer).x, wedgePolar(c, outer, oA0 + rc2 / outer).y,
        )
        // Dividing rc2 by the radius turns a distance into an angle, so the arc ends rc2 short of
        // each corner.
        wedgeArc(this, c, outer, oA0 + rc2 / outer, oA1 - rc2 / outer)
        quadraticTo(
            wedgeEndEdge(a1, halfGap, c, outer).x, wedgeEndEdge(a1, halfGap, c, outer).y,
            wedgeEndEdge(a1, halfGap, c, outer - rc2).x, wedgeEndEdge(a1, halfGap, c, outer - rc2).y,
        )
        val ebI = wedgeEndEdge(a1, halfGap, c, inner + rc2)
        lineTo(ebI.x, ebI.y)
        quadraticTo(
            wedgeEndEdge(a1, halfGap, c, inner).x, wedgeEndEdge(a1, halfGap, c, inner).y,
            wedgePolar(c, inner, iA1 - rc2 / inner).x, wedgePolar(c, inner, iA1 - rc2 / inner).y,
        )
        // The inner arc runs backwards, from iA1 to iA0, so the outline keeps one direction all
        // the way round.
        wedgeArc(this, c, inner, iA1 - rc2 / inner, iA0 + rc2 / inner)
        quadraticTo(
            wedgeStartEdge(a0, halfGap, c, inner).x, wedgeStartEdge(a0, halfGap, c, inner).y,
            begin.x, begin.y,
        )
        close()
    }
}

// Closed outline of one square-cornered wedge between the inner and outer half-sizes,
// running from start to end angle, pulled in by halfGap at both edges.
private fun squareWedgePath(
    center: Offset,
    inner: Float,
    outer: Float,
    start: Double,
    end: Double,
    halfGap: Float,
): Path {
    // The +1 picks the first step after start on the PI/4 + k*PI/2 grid: start 0 gives
    // floor(-0.5)+1 = 0, while start exactly PI/4 gives 1, skipping a corner that sits on the
    // edge.
    var idx = floor((start - PI / 4) / (PI / 2)).toInt() + 1
    val corners = buildList {
        while (true) {
            val a = cornerAngle(idx)
            if (!isBeforeEnd(end, a)) break
            add(a)
            idx = nextIndex(idx)
        }
    }
    return Path().apply {
        val s = cutPoint(center, outer, start, halfGap)
        moveTo(s.x, s.y)
        for (a in corners) {
            val p = cornerPoint(center, outer, a)
            lineTo(p.x, p.y)
        }
        // Negated halfGap pulls the end edge back toward start.
        val eo = cutPoint(center, outer, end, -halfGap)
        lineTo(eo.x, eo.y)
        val ei = cutPoint(center, inner, end, -halfGap)
        lineTo(ei.x, ei.y)
        // Inner corners are walked in reverse so the outline runs back from end to start without
        // crossing itself.
        for (a in corners.asReversed()) {
            val p = cornerPoint(center, inner, a)
            lineTo(p.x, p.y)
        }
        val si = cutPoint(center, inner, start, halfGap)
        lineTo(si.x, si.y)
        close()
    }
}

@Composable
private fun WheelSlot(
    entry: RadialWheelEntry,
    hovered: Boolean,
    sector: Float,
    index: Int,
    pop: State<Float>,
    outer: Dp,
    inner: Dp,
    square: Boolean,
    ratio: Float,
) {
    val theme = OneConfigTheme.current
    // Hover colour wins even for disabled entries.
    val ink = when {
        hovered -> theme.accentTextColor
        entry.enabled -> theme.textColor
        else -> theme.textColorSecondary
    }
    val mid = midAngle(index, sector)
    val dirX = cos(mid).toFloat()
    val dirY = sin(mid).toFloat()
    // Slots sit on the band's centreline.
    val centreline = (outer + inner) / 2
    // Square mode scales the radius by the rim's reach in this direction.
    val radius = if (square) centreline / squareReach(mid) else centreline
    // A wedge's usable width: its chord span less the gaps, capped by the band depth
    // and at least 40dp.
    val span = 2 * centreline * sin(kotlin.math.PI / max(2.0, 360.0 / sector)).toFloat()
    // With sector 90, sin(PI/4) ≈ 0.707, so span ≈ 1.41 × centreline. The max(2.0, …) caps the
    // angle at PI/2, so sectors of 180 or more give the full diameter.
    val wedgeWidth = (span - 2 * WEDGE_GAP - 10.dp)
        .coerceAtMost((outer - inner) * 1.4f).coerceAtLeast(40.dp)
    val size = wheelFont(13.sp, square, ratio)
    Column(
        modifier = Modifier
            .offset {
                IntOffset(
                    (dirX * radius.toPx()).roundToInt(),
                    (dirY * radius.toPx()).roundToInt(),
                )
            }
            .width(wedgeWidth)
            .graphicsLayer {
                // Reading the animated state inside the layer block keeps per-frame changes out of
                // recomposition.
                val progress = pop.value
                scaleX = 1f + HOVER_SCALE * progress
                scaleY = 1f + HOVER_SCALE * progress
                // At progress 0 the slot rests at its offset; it moves outward by HOVER_POP as the
                // pop animation runs to 1.
                translationX = dirX * progress * HOVER_POP.toPx()
                translationY = dirY * progress * HOVER_POP.toPx()
                // Disabled entries never exceed half opacity.
                alpha = if (entry.enabled) 1f else 0.5f
            },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A custom drawer takes precedence over the plain icon. With neither, only the label row
        // is shown.
        entry.drawIcon?.let { WheelIcon(it, ink, square) }
            ?: entry.icon?.let { ThemedIcon(it, ink, ICON_SIZE) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            entry.dot?.let { color ->
                Box(
                    Modifier
                        .size(6.dp)
                        .clip(theme.circleShape)
                        .background(color),
                )
            }
            SocialText(
                entry.label, size,
                Modifier.widthIn(max = wedgeWidth),
                color = ink,
                fontWeight = FontWeight.Medium,
                align = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun WheelIcon(
    draw: DrawScope.(size: Size, color: Color) -> Unit,
    ink: Color,
    square: Boolean,
) {
    // Kept across recompositions; square icons record their placement into it.
    val origin = remember { FloatArray(2) }
    val base = Modifier.size(ICON_SIZE)
    // Only square icons capture placement; others pass the array still holding zeros.
    val capture = if (square) {
        Modifier.onPlaced { wheelIconOrigin(origin, it) }
    } else Modifier
    // Origin is read inside drawBehind, so each draw sees the latest placement rather than a value
    // fixed at composition.
    Spacer(
        modifier = base.then(capture).drawBehind { wheelIconDraw(square, origin, draw, ink, this) },
    )
}

// Draws the hovered entry's label and sublabel, or the title and subtitle, with a hint line beneath.
@Composable
private fun WheelHub(
    hovered: RadialWheelEntry?,
    title: String,
    subtitle: String?,
    hub: Dp,
    shape: Shape,
    glass: Boolean,
    square: Boolean,
    ratio: Float,
) {
    val theme = OneConfigTheme.current
    // Glass hubs use the shared panel surface; otherwise a slightly translucent popup background.
    val background = if (glass) panelSurface else theme.popupBackground.copy(alpha = 0.88f)
    // Clip comes before the background so the fill follows the shape, and padding comes last so it
    // insets only the text, not the fill or border. The glass effect is added before the clip.
    Box(
        modifier = Modifier
            .size(hub)
            .then(if (glass) Modifier.liquidGlass(shape, true) else Modifier)
            .clip(shape)
            .background(background)
            .border(1.dp, theme.borderColor, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Falls back to the wheel title when nothing is hovered. Long labels stop at two lines
            // with an ellipsis.
            SocialText(
                text = hovered?.label ?: title,
                fontSize = wheelFont(14.sp, square, ratio),
                color = theme.textColor,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A hovered entry shows only its own sublabel, never the wheel's subtitle.
            (if (hovered != null) hovered.sublabel else subtitle)?.let {
                // All three lines pass the same square and ratio to wheelFont, so their 14/11/9 sp
                // sizes scale together.
                SocialText(
                    text = it,
                    fontSize = wheelFont(11.sp, square, ratio),
                    color = theme.textColorSecondary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The cancel hint always shows on one line, whatever is hovered. Its alpha is 85% of
            // the theme's secondary alpha, so it stays relative to the theme (for example, 0.8
            // becomes 0.68).
            SocialText(
                text = "Right click to cancel",
                fontSize = wheelFont(9.sp, square, ratio),
                color = theme.textColorSecondary.copy(alpha = theme.textColorSecondary.alpha * 0.85f),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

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
        if (square) {
            drawPixelBand(band, center, knob.position, hubRadius.toPx(), stretch, bandColor)
        } else {
            drawRoundBand(band, center, knob.position, hubRadius.toPx(), stretch, bandColor)
        }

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

private val CURSOR_DOT_8: Dp = 2.dp

private val CURSOR_RING_8: Dp = 1.5.dp

private val CURSOR_SHADOW_8: Dp = 2.25.dp

/**
 * Fills [path] with grid-snapped squares from the band start to the cursor tip
 * and draws it. The squares shrink toward the tip; [stretch] makes the start smaller.
 */
private fun DrawScope.drawPixelBand(path: Path, center: Offset, tip: Offset, hubPx: Float, stretch: Float, color: Color) {
    // When bandStart returns null, nothing is drawn and the path keeps its old contents.
    val start = bandStart(tip, hubPx, square = true) ?: return
    // One dp rounded to whole pixels, and at least 1, so squares land on pixel boundaries and the
    // divisions below never use zero.
    val grid = toPx(1.dp).roundToInt().coerceAtLeast(1).toFloat()
    val p0 = center + start
    val p1 = center + tip
    // About one square per grid step of band length. The minimum of 1 keeps i / n defined when the
    // ends nearly coincide.
    val n = maxOf(1, ((p1 - p0).getDistance() / grid).toInt())
    // Start square side in grid units. Stretch 0 gives 4 and stretch 1 gives 2.6, which rounds to
    // 3. The tip is always 2 units, so p=0.5 at stretch 0 gives 3.
    val deint = 4f * (1f - 0.35f * stretch)
    path.reset()
    for (i in 0..n) {
        val p = i / n.toFloat()
        val k = (deint + (2f - deint) * p).roundToInt().coerceAtLeast(1)
        val side = k * grid
        val c = p0 + (p1 - p0) * p
        val rx = ((c.x - side / 2) / grid).roundToInt() * grid
        val ry = ((c.y - side / 2) / grid).roundToInt() * grid
        path.addRect(Rect(rx, ry, rx + side, ry + side))
    }
    drawPath(path, color)
}

/** Round cursor: two offset shadow circles, the outline ring, then the fill dot. */
private fun DrawScope.drawRoundCursor(x: Float, y: Float, fill: Color, outline: Color, shadow: Color) {
    val c = Offset(x, y)
    val r = toPx(CURSOR_DOT_8)
    val w = toPx(CURSOR_RING_8)
    drawCircle(shadow.copy(alpha = 0.175f), toPx(CURSOR_SHADOW_8), c + Offset(0f, w))
    drawCircle(shadow.copy(alpha = 0.35f), r + w * 2, c + Offset(0f, w * 0.5f))
    drawCircle(outline, r + w, c)
    drawCircle(fill, r, c)
}

/** A pixel "+" snapped to a 1dp grid: offset shadow, dark outline, white cross, then the fill square. */
private fun DrawScope.drawPixelCursor(x: Float, y: Float, fill: Color, shadow: Color) {
    val g = toPx(1.dp).roundToInt().coerceAtLeast(1).toFloat()
    val ox = (x / g).roundToInt() * g
    val oy = (y / g).roundToInt() * g
    val arm = 3 * g
    fun cross(dx: Float, dy: Float, thick: Float, reach: Float, color: Color) {
        drawRect(color, Offset(ox + dx - reach, oy + dy - thick / 2), Size(reach * 2, thick))
        drawRect(color, Offset(ox + dx - thick / 2, oy + dy - reach), Size(thick, reach * 2))
    }
    // The order matters because each layer covers the last. The outline is 4g thick and the white
    // cross 2g, leaving a 1g border.
    cross(g, g, g * 4, arm + g * 2, shadow.copy(alpha = 0.35f))
    cross(0f, 0f, g * 4, arm + g * 2, Color.Black.copy(alpha = 0.85f))
    cross(0f, 0f, g * 2, arm + g, Color.White)
    drawRect(fill, Offset(ox - g, oy - g), Size(g * 2, g * 2))
}

private fun wedgePolar(center: Offset, r: Float, a: Double) =
    Offset(center.x + (cos(a) * r).toFloat(), center.y + (sin(a) * r).toFloat())

/**
 * Turning by asin(halfGap / r) puts the point halfGap away from the boundary ray. The clamp keeps
 * asin defined when r is smaller than halfGap.
 */
private fun wedgeStartEdge(start: Double, halfGap: Float, center: Offset, r: Float): Offset = wedgePolar(center, r, start + asin((halfGap / r).coerceAtMost(1f).toDouble()))

private fun wedgeEndEdge(end: Double, halfGap: Float, center: Offset, r: Float): Offset = wedgePolar(center, r, end - asin((halfGap / r).coerceAtMost(1f).toDouble()))

private fun wedgeArc(path: Path, center: Offset, r: Float, from: Double, to: Double) {
    // One segment per 3 degrees, so a 90 degree arc gets 30. Drawing starts at s = 1 because the
    // path must already sit at the arc's start.
    val steps = maxOf(1, ceil(abs(Math.toDegrees(to - from)) / 3.0).toInt())
    for (s in 1..steps) {
        val pt = wedgePolar(center, r, from + (to - from) * s / steps)
        path.lineTo(pt.x, pt.y)
    }
}

/** Point where the ray from the center at [a] crosses the square [±half] shifted by [shift] along the ray's normal. */
private fun squareWedgeCut(center: Offset, half: Float, a: Double, shift: Float): Offset {
    val cx = cos(a).toFloat()
    val cy = sin(a).toFloat()
    val ox = -cy * shift
    val oy = cx * shift
    var t = Float.MAX_VALUE
    // Near-zero components are skipped to avoid dividing by zero. The smaller t is the square side
    // the shifted ray reaches first.
    if (abs(cx) > 1e-6f) t = minOf(t, ((if (cx > 0f) half else -half) - ox) / cx)
    if (abs(cy) > 1e-6f) t = minOf(t, ((if (cy > 0f) half else -half) - oy) / cy)
    return Offset(center.x + ox + cx * t, center.y + oy + cy * t)
}

/** Corner of the square [±half] in the quadrant that angle [a] points into. */
private fun squareWedgeCorner(center: Offset, half: Float, a: Double): Offset {
    // An exactly zero cos or sin gives sign 0, so the point falls on an edge midpoint.
    return Offset(center.x + sign(cos(a)).toFloat() * half, center.y + sign(sin(a)).toFloat() * half)
}

/** Scales up from 90% and fades in with [visibility]. */
private fun scaleAndFadeLayer(visibility: Animatable<Float, *>, it: GraphicsLayerScope) {
    val v = visibility.value
    val s = 0.9f + (1f - 0.9f) * v
    it.scaleX = s
    it.scaleY = s
    it.alpha = v
}

/** Fades with [visibility]. */
private fun fadeLayer(visibility: Animatable<Float, *>, it: GraphicsLayerScope) {
    it.alpha = visibility.value
}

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
        WheelHub(entries.getOrNull(currentSelected), title = title, subtitle = subtitle, hub = hubSize, shape = shape, glass = glass && fitsGlass(hubSize / 2, ratio), square = square, ratio = ratio)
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
