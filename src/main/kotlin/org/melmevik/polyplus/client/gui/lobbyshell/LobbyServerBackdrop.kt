/*
 * Derives a colour from a server's icon bytes and paints it into card backgrounds.
 * rememberServerTint recomputes only when the icon bytes change and falls back to the theme accent
 * when the icon is missing or empty. ServerBackdrop and serverWash both layer gradients of that
 * tint.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import net.minecraft.client.multiplayer.ServerData
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.cardSurface

/** Tint taken from the server's icon, falling back to the theme accent when there is no icon. */
@Composable
internal fun rememberServerTint(data: ServerData): Color {
    val bytes = data.iconBytes
    return remember(bytes) { bytes?.takeIf { it.isNotEmpty() }?.let(LobbyServerTint::of) } ?: OneConfigTheme.accent
}

/** Theme-blended backdrop tinted by the server's icon. */
@Composable
internal fun ServerBackdrop(data: ServerData, modifier: Modifier) {
    val tint = rememberServerTint(data)
    val ink = cardSurface
    // Layers stack in order: the solid card surface, then a diagonal tint fading from 60% to 22%
    // opacity to clear, then a vertical fade back to the surface colour at the bottom.
    Box(
        modifier
            .background(ink)
            .background(Brush.linearGradient(listOf(tint.copy(alpha = 0.60f), tint.copy(alpha = 0.22f), Color.Transparent)))
            .background(Brush.verticalGradient(listOf(Color.Transparent, ink))),
    )
}

/** Horizontal wash of the server's tint fading to transparent. */
@Composable
internal fun Modifier.serverWash(data: ServerData, strength: Float = 0.30f): Modifier {
    val tint = rememberServerTint(data)
    return this.background(Brush.horizontalGradient(listOf(tint.copy(alpha = strength), Color.Transparent)))
}
