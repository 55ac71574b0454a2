package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.joml.Vector3f
import org.melmevik.polyplus.client.cosmetics.MojangCapeState
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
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

/**
 * wardrobeFrame divides these dp values by the screen size, so a top of 76 on a height of 760
 * gives 0.1.
 */
private val FrameTop = 76.dp
/**
 * The left inset clears the rail and the right inset clears the customize panel, each with the
 * page margin and gap.
 */
private val FrameStart = LobbyLayout.margin + RailWidth + LobbyLayout.gap
private val FrameEnd = LobbyLayout.margin + CustomizeKit.panelWidth + LobbyLayout.gap
private val FrameBottom = LobbyLayout.pageBottom
private val DrawerBottom = LobbyLayout.pageBottom
private val OutfitRowHeight = 46.dp
private val LoadingHeight = 220.dp

/**
 * The light vectors are normalized, so only their directions matter.
 */
private val FALLBACK_LIGHTS = PreviewLights(
    key = Vector3f(0.45f, -0.85f, 1f).normalize(),
    fill = Vector3f(-0.8f, -0.2f, 0.2f).normalize(),
)

// Preview frame as fractions of the given screen size, leaving room for the side panels.
internal fun wardrobeFrame(width: Float, height: Float): LobbyWardrobe.Frame =
    LobbyWardrobe.Frame(
        FrameStart.value / width,
        FrameTop.value / height,
        1f - FrameEnd.value / width,
        1f - FrameBottom.value / height,
    )

/**
 * Both edges are darkened at 0.62 alpha, and the middle from 30% to 70% stays clear.
 */
private fun sideScrim(): Brush = Brush.horizontalGradient(
    0f to SideScrim.copy(alpha = 0.62f),
    0.3f to Color.Transparent,
    0.7f to Color.Transparent,
    1f to SideScrim.copy(alpha = 0.62f),
)

/**
 * Returns null only after capes have loaded and at least one is owned, so no note shows then; an
 * unavailable state shows its own reason.
 */
private fun capeNote(state: MojangCapeState): String? = when (state) {
    MojangCapeState.Idle, MojangCapeState.Loading -> "Loading your Minecraft capes..."
    is MojangCapeState.Unavailable -> state.reason
    is MojangCapeState.Loaded -> "You don't own any Minecraft capes.".takeIf { state.capes.isEmpty() }
}

@Composable
fun WardrobePage(onBack: () -> Unit, onMarketplace: () -> Unit) {
    // Only the accepted callback sets consent, and it only sets it to true.
    var consent by rememberOnlineConsent()

    WardrobeContent(consent, onBack, onMarketplace, onAccepted = { consent = true })
}
