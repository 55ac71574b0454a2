package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import kotlin.math.roundToInt

private const val SUNSET_START = 11500L
private const val NIGHT_START = 13500L
private const val NIGHT_END = 22500L

/**
 * Bottom-left dock of the lobby; it delegates to [LobbyDock].
 */
@Composable
fun SceneButton(lobby: LobbyShell) {
    LobbyDock(lobby)
}

/**
 * The open background picker, anchored at the bottom start of the overlay, shifted horizontally by
 * [barStart] and kept above the page's bottom area. Escape closes it.
 */
@Composable
fun BoxScope.SceneControl(lobby: LobbyShell, barStart: () -> Float) {
    // The scene picker belongs to the main landing page only.
    if (lobby.page != LobbyPage.Home || !lobby.sceneOpen) return

    Box(
        Modifier
            .align(Alignment.BottomStart)
            .offset { IntOffset(barStart().roundToInt(), 0) }
            .padding(bottom = LobbyLayout.pageBottom)
            .width(LobbyLayout.unitWidth),
    ) {
        // Escape and the picker's own close both clear the same flag.
        EscapeCloses { lobby.sceneOpen = false }
        ScenePicker(onClose = { lobby.sceneOpen = false })
    }
}

/**
 * Fades the scrollable content at the scroll container's top/bottom so partially hidden rows blend
 * into the panel instead of being cut off. Uses an offscreen layer + destination-out so it reveals
 * whatever sits beneath regardless of the layer's background.
 */
private fun Modifier.scrollMask(scroll: ScrollState, edge: Float): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            // Content is drawn first because DstOut acts on what is already in the offscreen
            // layer.
            drawContent()
            // The fade band is applied only on an edge with content scrolled past it, so a list at
            // rest at its top or bottom keeps that edge sharp.
            val top = if (scroll.value > 0) edge else 0f
            val bottom = if (scroll.value < scroll.maxValue) edge else 0f
            val h = size.height
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Transparent,
                    (top / h).coerceIn(0f, 1f) to Color.White,
                    ((h - bottom) / h).coerceIn(0f, 1f) to Color.White,
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstOut,
            )
        }

private const val KILOBYTE = 1024L

private const val VOLUME_MAX = 100f
private const val VOLUME_STEP = 5f
private const val VOLUME_SLIDER_WIDTH = 150f
private val PickerHeight = 320.dp

/** Height of the top/bottom scroll fade band. */
private val FadeHeight = 24.dp
