package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import net.minecraft.class_642
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.getCardSurface

/** The tint taken from the server's icon, or the theme accent when the server has no icon. */
@Composable
fun rememberServerTint(data: class_642): Color {
    val raster = data.method_49306()
    // Keyed on the icon array, so the tint is recomputed only when a different array comes back. A
    // null or empty array never reaches LobbyServerTint.of and falls back to the accent.
    val tint = remember(raster) { raster?.takeIf { it.isNotEmpty() }?.let(LobbyServerTint::of) }
    return tint ?: OneConfigTheme.accent
}

/**
 * Fills [modifier]'s area with the card surface, lays a diagonal wash of the server's tint over it,
 * and lets the surface settle in again towards the bottom.
 */
@Composable
fun ServerBackdrop(data: class_642, modifier: Modifier) {
    val tint = rememberServerTint(data)
    val ink = getCardSurface()
    // The layers stack in order: the surface, then the tint fading from 60% to 22% to clear along
    // the diagonal, then a vertical fade back to the surface. Swapping them would hide the tint.
    Box(
        modifier = modifier
            .background(ink)
            .background(
                Brush.linearGradient(
                    colors = listOf(tint.copy(alpha = 0.6f), tint.copy(alpha = 0.22f), Color.Transparent),
                ),
            )
            .background(Brush.verticalGradient(listOf(Color.Transparent, ink))),
    )
}

/**
 * The wash fades from the tint at `strength` alpha on the left edge to clear on the right, so the
 * default 0.3 starts at 30% opacity.
 */
@Composable
fun Modifier.serverWash(data: class_642, strength: Float = 0.3f): Modifier {
    val tint = rememberServerTint(data)
    return this.background(Brush.horizontalGradient(listOf(tint.copy(alpha = strength), Color.Transparent)))
}
