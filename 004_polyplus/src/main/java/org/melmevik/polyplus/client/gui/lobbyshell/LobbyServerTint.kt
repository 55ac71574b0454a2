package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.lobby.LobbyServerData

/** The accent to use for this server: the colour read from its icon, or the theme accent without one. */
@Composable
fun rememberServerTint(data: LobbyServerData): Color =
    remember(data.iconBytes) { data.iconBytes?.takeIf { it.isNotEmpty() }?.let(LobbyServerTint::of) }
        ?: OneConfigTheme.accent

/**
 * The server's colour as a diagonal wash over the card surface, dissolving
 * into the surface toward the bottom so the name and icon read over a smooth
 * canvas. Each server keeps its own palette.
 */
@Composable
fun ServerBackdrop(data: LobbyServerData, modifier: Modifier) {
    val tint = rememberServerTint(data)
    // The same surface is used as the base and as the fade target, so the bottom edge matches the
    // card exactly.
    val surface = cardSurface

    // The layers stack in order. The last gradient sits over the tint and brings the bottom back
    // to plain surface. Swapping the last two would lay the tint over the fade.
    Box(
        modifier = modifier
            .background(surface)
            .background(
                Brush.linearGradient(
                    listOf(
                        tint.copy(alpha = 0.60f),
                        tint.copy(alpha = 0.22f),
                        Color.Transparent,
                    ),
                ),
            )
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, surface),
                ),
            ),
    )
}

/** A horizontal wash of the server's colour at the given strength, fading out to the right. */
@Composable
fun Modifier.serverWash(data: LobbyServerData, strength: Float = 0.30f): Modifier {
    val tint = rememberServerTint(data)

    // strength is the alpha at the left edge: the default 0.30 fades to nothing at the right.
    return background(
        Brush.horizontalGradient(
            listOf(
                tint.copy(alpha = strength),
                Color.Transparent,
            ),
        ),
    )
}
