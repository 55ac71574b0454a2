/*
 * Holds the layout constants and helpers for the wardrobe page, plus its entry composable.
 * WardrobePage reads the online consent, turns it into an online flag and a remembered accept
 * callback, and hands both to WardrobeContent. The helpers turn dp insets into a fractional frame,
 * build the side gradient and map cape loading state to a status note.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.joml.Vector3f
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.preview.PreviewLights
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

private const val FACING_CAMERA = 180f
private const val FRONT_YAW = 164f
private const val BACK_YAW = -15f
private const val DRAG_DEGREES = 0.5f
private const val STATUS_VISIBLE_MS = 4000L
private const val FALLBACK_MODEL_SCALE = 0.36f
private const val FALLBACK_ANCHOR = 0.53f
private const val FALLBACK_FEET = 0.86f
private const val FALLBACK_TILT = 8f
private const val FALLBACK_TEXTURE_LIMIT = 2048
private const val SHADOW_WIDTH = 0.34f
private const val SHADOW_HEIGHT = 0.05f

private val SideScrim = Color(0xFF0B1013)
private val FrameTop = 76.dp
private val CarouselLift = 8.dp
private val FALLBACK_LIGHTS = PreviewLights(Vector3f(0.45f, -0.85f, 1f).normalize(), Vector3f(-0.8f, -0.2f, 0.2f).normalize())

/**
 * Each inset is divided by the page size to give a fraction. Right and bottom are measured from
 * the far edges, so they are subtracted from 1. For example, a 100dp bottom on a 1000dp height
 * gives 0.9.
 */
private fun wardrobeFrame(width: Dp, height: Dp, start: Dp, bottom: Dp) = LobbyWardrobe.Frame(
    left = start / width, top = FrameTop / height,
    right = 1f - LobbyLayout.barEnd / width, bottom = 1f - bottom / height,
)
/**
 * Only the outer 30% on each side is darkened. The middle 40% stays transparent.
 */
private fun sideScrim() = Brush.horizontalGradient(
    0f to SideScrim.copy(alpha = 0.62f), 0.3f to Color.Transparent, 0.7f to Color.Transparent, 1f to SideScrim.copy(alpha = 0.62f),
)

/** Status text for the cape list: a loading note, the unavailable reason, or a note when no capes are owned; null when capes are loaded. */
private fun MojangCapeState.capeNote(): String? = when (this) {
    MojangCapeState.Loading -> "Loading your Minecraft capes..."
    // Idle shows the same text as Loading, so the list never appears empty before loading starts.
    MojangCapeState.Idle -> "Loading your Minecraft capes..."
    is MojangCapeState.Loaded -> "You don't own any Minecraft capes.".takeIf { capes.isEmpty() }
    is MojangCapeState.Unavailable -> reason
}

@Composable
fun WardrobePage(onBack: () -> Unit, onMarketplace: () -> Unit) {
    val consent = rememberOnlineConsent()
    val online = isConsentGiven(consent)
    // Accepting marks the online consent as given
    val onAccepted = remember(consent) { { setConsentGiven(consent, true) } }
    WardrobeContent(online = online, onBack = onBack, onMarketplace = onMarketplace, onAccepted = onAccepted)
}
