/*
 * Runs a guided tour over the lobby. Screen elements record their root-space bounds through
 * tourAnchor, and TourLayer looks up the bounds for the current step's anchor, cuts a padded
 * spotlight hole in a full-screen scrim and places an explanation card next to it. The whole layer
 * waits START_DELAY_MILLIS and then fades in, while each step's card fades in on its own. With a
 * controller, focus first rests on an invisible holder and moves to the card's primary button once
 * the tour has started. Skip, Escape and a primary click for which tour.next() returns false all
 * call onEnd.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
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
import kotlin.math.roundToInt
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.compose.host.controller.controllerFocusScope
import org.melmevik.compose.host.controller.hidesFocusRing
import org.melmevik.design.ui.a11y.Announce
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.A11yRegion
import org.melmevik.polyplus.client.gui.a11yRegion
import org.melmevik.polyplus.client.gui.fadeSpec

private const val APPEAR_MILLIS = 450

/**
 * The tour stays invisible this long, and during that time a controller's focus rests on the
 * holder box.
 */
private const val START_DELAY_MILLIS = 1300L

/**
 * Grows the spotlight past the anchor's bounds on every side.
 */
private val HolePad = 8.dp

private val CardGap = 16.dp

private val CardWidth = 340.dp

/**
 * Writes the element's bounds on every global positioning pass, so the map always holds the latest
 * bounds for each anchor, keyed by anchor, one entry per anchor.
 */
fun Modifier.tourAnchor(anchors: MutableMap<TourAnchor, Rect>, anchor: TourAnchor): Modifier =
    onGloballyPositioned { anchors[anchor] = it.boundsInRoot() }

@Composable
internal fun TourLayer(
    tour: LobbyTour,
    anchors: MutableMap<TourAnchor, Rect>,
    onEnd: () -> Unit,
) {
    EscapeCloses(onEnd)
    val theme = PolyTheme.current

    val appear = remember { Animatable(0f) }
    var started by remember { mutableStateOf(false) }
    // Runs once per composition of the layer: started flips to true before the fade begins, which
    // lets the card's focus effect fire while the layer is still fading in.
    LaunchedEffect(Unit) {
        delay(START_DELAY_MILLIS)
        started = true
        appear.animateTo(1f, fadeSpec(tween(APPEAR_MILLIS)))
    }
    val controller = Controllers.isActive()
    val holderFocus = remember { FocusRequester() }
    // Before the tour starts, a controller's focus needs a place to land. Waiting one frame lets
    // the holder's focusRequester attach, and runCatching drops any failure from requestFocus.
    LaunchedEffect(started, controller) {
        if (!started && controller) {
            withFrameNanos { }
            runCatching { holderFocus.requestFocus() }
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .controllerFocusScope()
            .hidesFocusRing()
            .focusRequester(holderFocus)
            .focusable(controller),
    )

    val density = LocalDensity.current
    val pad = with(density) { HolePad.toPx() }
    val gap = with(density) { CardGap.toPx() }
    // Half of LobbyLayout.margin, in pixels; cardOffset keeps the card at least this far from
    // every root edge.
    val margin = with(density) { LobbyLayout.margin.toPx() } / 2f
    val root = LocalRootSize.current

    val anchor = tour.anchor()
    // If the anchor has not been positioned yet, only the Escape handler and the holder are
    // present, with no scrim or card.
    val rect = anchors[anchor] ?: return
    // With pad = 8 px, anchor bounds (100, 50, 200, 90) give a hole of (92, 42, 208, 98).
    val hole = Rect(rect.left - pad, rect.top - pad, rect.right + pad, rect.bottom + pad)

    Box(Modifier.fillMaxSize().graphicsLayer { alpha = appear.value }) {
        LobbyDarkChrome {
            Spotlight(hole)
        }

        // Keying on the step index discards shown, nextFocus and cardFocused on each step, so
        // every new card fades in from zero and asks for focus again.
        key(tour.index) {
            val shown = remember { Animatable(0f) }
            LaunchedEffect(Unit) { shown.animateTo(1f, fadeSpec(tween(APPEAR_MILLIS))) }
            val nextFocus = remember { FocusRequester() }
            var cardFocused by remember { mutableStateOf(false) }
            // Also re-runs when cardFocused changes, so under a controller, focus that leaves the
            // card is pulled back to the primary button.
            LaunchedEffect(started, controller, cardFocused) {
                if (started && controller && !cardFocused) {
                    withFrameNanos { }
                    runCatching { nextFocus.requestFocus() }
                }
            }
            Announce("${tour.title()}. ${tour.text()}")
            Column(
                Modifier
                    .placed { cardOffset(anchor, hole, it, root, gap, margin) }
                    .onFocusChanged { cardFocused = it.hasFocus }
                    .controllerFocusScope()
                    .a11yRegion(A11yRegion.Tour)
                    .width(CardWidth)
                    .graphicsLayer { alpha = shown.value }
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
                    softWrap = false,
                )
                PanelTitle(tour.title())
            }
            Text(tour.text(), Modifier, color = theme.mutedText, style = theme.typography.small)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextButton("Skip tour", onClick = onEnd, size = ControlSize.Large)
                Spacer(Modifier.weight(1f))
                TextButton(
                    if (tour.last) "Done" else "Next",
                    onClick = { if (!tour.next()) onEnd() },
                    modifier = Modifier.focusRequester(nextFocus),
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                )
            }
            }
        }
    }
}

/**
 * Picks a card position next to the hole for each anchor, then clamps it inside the root. For
 * Play, the card sits to the left with the bottoms aligned; when that would cross the left margin,
 * it moves above the hole, right-aligned. Example: hole.left = 300, gap = 16, width = 340 gives x
 * = -56, below the margin, so x becomes hole.right - 340 and y becomes hole.top - 16 - height.
 */
private fun cardOffset(
    anchor: TourAnchor,
    hole: Rect,
    size: IntSize,
    root: Size,
    gap: Float,
    margin: Float,
): IntOffset {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    var x = 0f
    var y = 0f
    when (anchor) {
        TourAnchor.Play -> {
            x = hole.left - gap - width
            y = hole.bottom - height
            if (x < margin) {
                x = hole.right - width
                y = hole.top - gap - height
            }
        }
        TourAnchor.Tools -> {
            x = hole.right - width
            y = hole.bottom + gap
        }
        // The card is centred horizontally under the hole.
        TourAnchor.Wardrobe,
        TourAnchor.Social -> {
            x = hole.center.x - width / 2f
            y = hole.bottom + gap
        }
    }
    // The upper bound is raised to at least margin so coerceIn never gets an empty range. Example:
    // root width 300, card width 340, margin 12 gives an upper bound of -52, which is raised to
    // 12, so x = 12.
    x = x.coerceIn(margin, (root.width - width - margin).coerceAtLeast(margin))
    y = y.coerceIn(margin, (root.height - height - margin).coerceAtLeast(margin))
    return IntOffset(x.roundToInt(), y.roundToInt())
}

/**
 * Measures the child with its minimums dropped so it keeps its natural size, takes the full
 * maximum space for itself, and places the child at the offset computed from that measured size.
 */
private fun Modifier.placed(at: (IntSize) -> IntOffset): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(at(IntSize(placeable.width, placeable.height)))
        }
    }

/**
 * Covers the root with the scrim everywhere except inside the hole, then draws an accent border on
 * the hole's edge.
 */
@Composable
private fun Spotlight(hole: Rect) {
    val root = LocalRootSize.current
    val scrim = PolyTheme.current.scrimColor
    val shape = PolyTheme.shape(16.dp)
    Box(
        Modifier
            .pixels(Rect(0f, 0f, root.width, root.height))
            .pointerInput(Unit) { }
            .drawBehind {
                val cut = Path().apply {
                    addOutline(shape.createOutline(hole.size, layoutDirection, this@drawBehind))
                    // The outline is built at the origin from the hole's size, so it has to be
                    // shifted to the hole's position.
                    translate(hole.topLeft)
                }
                drawPath(
                    Path().apply {
                        // With even-odd filling, points inside both the full rectangle and the cut
                        // are crossed twice and stay unfilled, which leaves the hole clear.
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, size.width, size.height))
                        addPath(cut)
                    },
                    scrim,
                )
            },
    )
    Box(
        Modifier
            .pixels(hole)
            .border(1.dp, PolyTheme.accent, shape)
            .pointerInput(Unit) { },
    )
}

/**
 * Turns a pixel rectangle into an offset in whole pixels and a size in dp, converted through the
 * current density so the box covers the same pixels.
 */
@Composable
private fun Modifier.pixels(rect: Rect): Modifier {
    val density = LocalDensity.current
    return this
        .offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }
        .size(
            with(density) { (rect.right - rect.left).toDp() },
            with(density) { (rect.bottom - rect.top).toDp() },
        )
}
