package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * The floating card under the cursor while a pack is dragged, and the card that glides into its
 * landed place.
 */
@Composable
private fun PackGhost(view: PackView, origin: Offset) {
    val drag = view.drag
    val payload = drag.payload
    val landing = drag.landing
    if (payload == null && landing == null) return
    val item = payload?.item ?: landing?.item
    val folder = payload?.folder ?: landing?.folder
    // Shows a single card when neither the drag nor the landing gives a count.
    val count = payload?.count ?: landing?.count ?: 1
    val theme = OneConfigTheme.current
    val density = LocalDensity.current

    // Position of the card while it flies to its landing spot.
    val x = remember { Animatable(drag.cardTopLeft, Offset.VectorConverter) }
    // Under reduced motion the card starts fully lifted, since no lift animation runs.
    val swell = remember { Animatable(if (Motion.reduced) 1f else 0f) }
    val shrink = remember { Animatable(1f) }

    // Set once the landing animation owns the card's position; reset for each new landing.
    var settled by remember(landing) { mutableStateOf(false) }

    // Lift the card when a drag starts.
    LaunchedEffect(payload) {
        if (payload == null) return@LaunchedEffect
        shrink.snapTo(1f)
        if (!Motion.reduced) {
            swell.animateTo(1f, tween(120))
        } else {
            swell.snapTo(1f)
        }
    }

    // Drop: start from where the card was released, measure the destination over a few frames,
    // then fly the card there before the landing is reported.
    LaunchedEffect(landing) {
        val l = landing ?: return@LaunchedEffect
        x.snapTo(l.from)
        settled = true

        if (Motion.reduced) {
            // Reduced motion lands it in place without animating.
            drag.landed(l)
            return@LaunchedEffect
        }

        // Re-measure the destination once per frame, keeping the last rect that was on screen.
        var to: Rect? = null
        // The destination may not be laid out on the first frame after the drop, so it is
        // re-measured for three frames. An off-screen rect keeps the previous one, and if none is
        // found the card only settles in place.
        repeat(3) {
            withFrameNanos { }
            // Without a target folder, the first dragged id's row is used, so ids must not be
            // empty here.
            to = (l.into?.let { drag.folderRect(it) } ?: drag.rowRect(l.ids.first(), null))
                ?.takeIf { drag.onScreen(it) } ?: to
        }

        val target = to
        coroutineScope {
            if (target != null) launch { x.animateTo(target.topLeft) }
            launch { swell.animateTo(0f) }
        }
        // coroutineScope returns only after both animations finish, so the landing is reported
        // once the card has arrived.
        drag.landed(l)
    }

    // Until the landing effect has snapped x, its value is stale, so the release point is used
    // until settled is set.
    val origin2 = when {
        payload != null -> drag.cardTopLeft
        settled -> x.value
        landing != null -> landing.from
        else -> x.value
    }

    val width = with(density) { drag.cardSize.width.toDp() }
    val shape = OneConfigTheme.shape(10.dp)

    Box(
        modifier = Modifier
            .offset { IntOffset((origin2.x - origin.x).toInt(), (origin2.y - origin.y).toInt()) }
            .zIndex(10f)
            .width(width)
            .graphicsLayer {
                // At full swell the card is scaled to 1.03 and at rest to 1.0, then multiplied by
                // shrink.
                val s = (1f + 0.03f * swell.value) * shrink.value
                scaleX = s
                scaleY = s
            }
    ) {
        // Cards stacked behind the ghost when more than one pack is dragged.
        if (count > 2) StackedCard(Modifier.matchParentSize().offset(8.dp, 8.dp), shape)
        if (count > 1) StackedCard(Modifier.matchParentSize().offset(4.dp, 4.dp), shape)

        Box(
            Modifier
                .then(
                    if (theme.shadowEnabled) {
                        // Shadow elevation follows the lift, from 14dp at full swell down to none
                        // at rest.
                        Modifier.shadow(
                            (14f * swell.value).dp,
                            shape,
                            ambientColor = theme.shadowColor,
                            spotColor = theme.shadowColor
                        )
                    } else {
                        Modifier
                    }
                )
                .card(10.dp, true)
        ) {
            item?.let { PackCard(it, it.side, emptyList(), view, interactive = false) }
                ?: folder?.let { FolderCard(it, view, interactive = false) }
        }

        if (count > 1) {
            Box(Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp)) {
                Badge("$count", tone = BadgeTone.Accent)
            }
        }
    }
}

/** A secondary card in the stack behind a multi-drag. */
@Composable
private fun StackedCard(modifier: Modifier, shape: Shape) {
    Box(modifier.clip(shape).card(10.dp))
}
