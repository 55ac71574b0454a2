package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.a11y.Announce
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.A11yRegion
import org.melmevik.polyplus.client.gui.a11yRegion

/**
 * Duration in milliseconds of both the fade-in of the whole layer and the fade-in of each step's
 * card.
 */
private const val APPEAR_MILLIS = 450
/**
 * Wait in milliseconds before the whole layer starts to fade in.
 */
private const val START_DELAY_MILLIS = 1300L

/**
 * Amount added on every side of the target's bounds to make the spotlight cutout.
 */
private val HolePad = 8.dp
/**
 * Distance kept between the cutout's edge and the step card.
 */
private val CardGap = 16.dp
/**
 * Fixed width of the step card; its height comes from measuring its content.
 */
private val CardWidth = 340.dp

/** Records a composable's bounds in the root into the tour `anchors` map. */
internal fun Modifier.tourAnchor(anchors: MutableMap<TourAnchor, Rect>, anchor: TourAnchor): Modifier =
    onGloballyPositioned { anchors[anchor] = it.boundsInRoot() }

/**
 * The guided tour overlay: a cutout spotlight over the current target plus the step card.
 * Fades in after a short delay.
 */
@Composable
internal fun TourLayer(tour: LobbyTour, anchors: Map<TourAnchor, Rect>, onEnd: () -> Unit) {
    EscapeCloses(onEnd)
    val theme = OneConfigTheme.current
    // Starts at 0, so the layer is fully transparent until the effect below animates it to 1.
    val appear = remember { Animatable(0f) }
    // Keyed on Unit, so the delayed fade runs once when the layer enters composition, not again on
    // each step.
    LaunchedEffect(Unit) {
        delay(START_DELAY_MILLIS)
        appear.animateTo(1f, Motion.finiteSpec(tween(APPEAR_MILLIS)))
    }

    val density = LocalDensity.current
    val pad = with(density) { HolePad.toPx() }
    val gap = with(density) { CardGap.toPx() }
    // The card is kept at least this far from every screen edge: half of the lobby margin, in
    // pixels.
    val edge = with(density) { LobbyLayout.margin.toPx() } / 2f
    val screen = LocalRootSize.current

    // Until the target has reported its rect, show nothing.
    val anchor = tour.anchor()
    // The early return comes after the fade effect above is launched, so the delay keeps counting
    // while the target has not yet reported its rect.
    val target = anchors[anchor] ?: return
    // For example, a target from (200,300) to (300,340) with an 8 px pad becomes a hole from
    // (192,292) to (308,348).
    val hole = target.inflate(pad)

    // This alpha fades the scrim, the cutout border and the card together.
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = appear.value }) {
        LobbyDarkChrome { Spotlight(hole) }

        // Keyed by step so each new step fades in afresh.
        key(tour.index) {
            // Because this remember sits inside key(tour.index), a new Animatable starting at 0 is
            // made whenever the step index changes.
            val step = remember { Animatable(0f) }
            LaunchedEffect(Unit) { step.animateTo(1f, Motion.finiteSpec(tween(APPEAR_MILLIS))) }
            // Placed inside the keyed block, so the title and text are announced again for each
            // step.
            Announce("${tour.title()}. ${tour.text()}")

            // The placed modifier comes first so that it receives the full layer constraints and
            // positions the whole styled card by its measured size.
            Column(
                Modifier
                    .placed { size -> cardOffset(anchor, hole, size, screen, gap, edge) }
                    .a11yRegion(A11yRegion.Tour)
                    .width(CardWidth)
                    .graphicsLayer { alpha = step.value }
                    .popup()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        tour.kicker(),
                        color = theme.mutedText,
                        style = theme.typography.small.copy(fontWeight = FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    PanelTitle(tour.title())
                }
                Text(
                    tour.text(),
                    Modifier,
                    color = theme.mutedText,
                    style = theme.typography.small,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Skipping ends the tour at once, without stepping through the remaining
                    // steps.
                    TextButton("Skip tour", onClick = onEnd, size = ControlSize.Large)
                    Spacer(Modifier.weight(1f))
                    // next() returning false ends the tour, so on the last step the button reads
                    // Done and calls onEnd.
                    TextButton(
                        if (tour.last) "Done" else "Next",
                        onClick = { if (!tour.next()) onEnd() },
                        style = ControlStyle.Primary,
                        size = ControlSize.Large,
                    )
                }
            }
        }
    }
}

/** Places the card next to its [anchor], clamped to stay on-screen. */
private fun cardOffset(
    anchor: TourAnchor,
    hole: Rect,
    size: androidx.compose.ui.unit.IntSize,
    screen: Size,
    gap: Float,
    edge: Float,
): IntOffset {
    // Measured card size in pixels, with the fixed width taken from CardWidth.
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    var x: Float
    var y: Float
    when (anchor) {
        // The card sits to the left of Play, or above it if that won't fit.
        TourAnchor.Play -> {
            // With the hole's left edge at 500, a gap of 16 and a card width of 340, x is 144, and
            // the card's bottom lines up with the hole's bottom; if x would fall below edge, the
            // card moves above the hole, right-aligned with it.
            x = hole.left - gap - w
            y = hole.bottom - h
            if (x < edge) {
                x = hole.right - w
                y = hole.top - gap - h
            }
        }
        // Below the hole, with the card's right edge aligned to the hole's right edge.
        TourAnchor.Tools -> {
            x = hole.right - w
            y = hole.bottom + gap
        }
        // Centred horizontally under the hole.
        TourAnchor.Wardrobe, TourAnchor.Social -> {
            x = hole.center.x - w / 2f
            y = hole.bottom + gap
        }
    }
    // The max keeps the upper bound no lower than edge, so coerceIn does not throw when the card
    // is wider than the screen; x is then pinned to edge. With a screen width of 1280, w of 340
    // and edge of 12, x is kept within 12 to 928.
    x = x.coerceIn(edge, max(edge, screen.width - w - edge))
    y = y.coerceIn(edge, max(edge, screen.height - h - edge))
    return IntOffset(x.roundToInt(), y.roundToInt())
}

/**
 * Measures the child with its minimum size dropped, takes up the whole space allowed, and places
 * the child at the offset that the lambda computes from the child's measured size.
 */
private fun Modifier.placed(at: (IntSize) -> IntOffset): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(at(IntSize(placeable.width, placeable.height)))
        }
    }

/**
 * Covers the screen with a scrim that has a rounded hole around the target, and outlines that hole
 * with an accent border.
 */
@Composable
private fun Spotlight(hole: Rect) {
    val screen = LocalRootSize.current
    val scrim = OneConfigTheme.current.scrimColor
    val shape = OneConfigTheme.shape(16.dp)
    // Eat pointer events so the UI below can't be clicked while the tour is up.
    Box(
        Modifier.pixels(Rect(0f, 0f, screen.width, screen.height))
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent() } } }
            .drawBehind {
                // The outline is built at the origin using the hole's size, then moved to the
                // hole's top-left corner.
                val cut = Path().also {
                    it.addOutline(shape.createOutline(hole.size, layoutDirection, this))
                    it.translate(hole.topLeft)
                }
                val scrimPath = Path().apply {
                    // With even-odd fill, the area inside both the full rect and the cutout stays
                    // unpainted, which leaves the hole clear.
                    fillType = PathFillType.EvenOdd
                    addRect(Rect(0f, 0f, size.width, size.height))
                    addPath(cut)
                }
                drawPath(scrimPath, scrim)
            },
    )
    // Drawn over the hole and also consuming pointer events, so the highlighted target cannot be
    // clicked through the cutout.
    Box(
        Modifier.pixels(hole)
            .border(1.dp, OneConfigTheme.accent, shape)
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { awaitPointerEvent() } } },
    )
}

@Composable
private fun Modifier.pixels(rect: Rect): Modifier {
    val density = LocalDensity.current
    return offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
        .size(
            with(density) { (rect.right - rect.left).toDp() },
            with(density) { (rect.bottom - rect.top).toDp() },
        )
}
