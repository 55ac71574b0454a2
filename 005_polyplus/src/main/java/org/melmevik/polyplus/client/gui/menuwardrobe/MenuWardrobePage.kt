/*
 * Builds the lobby's wardrobe page and holds the layout constants it uses. The frame helpers turn
 * fixed dp insets into fractions of the measured screen: the west edge clears the rail, the east
 * edge clears the drawer, and the top and bottom come from fixed page offsets. WardrobePage reads
 * the remembered online consent, passes it to WardrobeContent, and sets it to true once consent is
 * accepted.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.joml.Vector3f
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.rememberOnlineConsent
import org.melmevik.polyplus.client.gui.preview.PreviewLights
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

// Yaw of the "facing the camera" pose.
private const val FACING_CAMERA = 180f
// Yaw of the default front view.
private const val FRONT_YAW = 164f
/**
 * FRONT_YAW minus BACK_YAW is 164 minus -15, which is 179 degrees.
 */
private const val BACK_YAW = -15f
// Drag-rotate sensitivity, degrees of yaw per dragged pixel.
private const val DRAG_DEGREES = 0.5f
/**
 * This is a quarter of DRAG_DEGREES, since 0.125 is 0.5 divided by 4.
 */
private const val PAN_DEGREES = 0.125f
// How long a status line stays on screen before it clears.
private const val STATUS_VISIBLE_MS = 4_000L
private const val TRY_BAR_REACH_MS = 600L
private const val FALLBACK_MODEL_SCALE = 0.36f
private const val FALLBACK_ANCHOR = 0.53f
private const val FALLBACK_FEET = 0.86f

// The skin fallback model's lean, degrees.
private const val FALLBACK_TILT = 8f
private const val FALLBACK_TEXTURE_LIMIT = 2048
// Size of the drop shadow at the model's feet.
private const val SHADOW_WIDTH = 0.34f
private const val SHADOW_HEIGHT = 0.05f
private val TryBarWidth = 360.dp
private val FrameTop = 76.dp
/**
 * This is the west-side mirror of frameEnd, with the rail in place of the drawer.
 */
private val FrameStart: Dp = LobbyLayout.margin + RailWidth + LobbyLayout.gap
/**
 * With a 1000 dp screen and this width, the frame's right fraction is 1 minus (margin + 560 + gap)
 * / 1000.
 */
private val CapesDrawerWidth = 560.dp
/**
 * This is a fraction of the width, not a dp size: 0.4 of a 1200 dp screen is 480 dp, which is less
 * than CapesDrawerWidth.
 */
private const val MAX_DRAWER_SHARE = 0.4f
/**
 * Both bottoms are pageBottom, so the frame and the drawer end on the same line.
 */
private val FrameBottom = LobbyLayout.pageBottom
private val DrawerBottom = LobbyLayout.pageBottom
private val OutfitRowHeight = 46.dp
private val LoadingHeight = 220.dp
/**
 * normalize() scales each direction to unit length, whatever its starting magnitude.
 */
private val FALLBACK_LIGHTS = PreviewLights(
    d0 = Vector3f(0.45f, -0.85f, 1f).normalize(),
    d1 = Vector3f(-0.8f, -0.2f, 0.2f).normalize(),
)

// Inset of the frame's east end: the margin, the drawer and the gap before it.
private fun frameEnd(drawerWidth: Dp): Dp = LobbyLayout.margin + drawerWidth + LobbyLayout.gap

// The wardrobe frame as fractions of the measured screen: its west end sits
// past the rail, its east end clears the drawer, vertically it fills the page.
private fun wardrobeFrame(width: Dp, height: Dp, drawerWidth: Dp): LobbyWardrobe.Frame =
    LobbyWardrobe.Frame(
        left = FrameStart / width,
        top = FrameTop / height,
        right = 1f - frameEnd(drawerWidth) / width,
        bottom = 1f - FrameBottom / height,
    )

// Dark tint laid over the frame's left and right edges.
private val SideScrim = Color(0xFF0B1013)

// Left/right dimming only, transparent across the middle.
private fun sideScrim(): Brush = Brush.horizontalGradient(
    *arrayOf(
        0f to SideScrim.copy(alpha = 0.62f),
        0.3f to Color.Transparent,
        0.7f to Color.Transparent,
        1f to SideScrim.copy(alpha = 0.62f),
    ),
)

/** Wardrobe page of the lobby menu — glue over [WardrobeContent]. */
@Composable
fun WardrobePage(onBack: () -> Unit, onMarketplace: () -> Unit) {
    // Assigning consent writes through the remembered state, so accepting recomposes the page with
    // online set to true.
    var consent by rememberOnlineConsent()
    WardrobeContent(
        online = consent,
        onBack = onBack,
        onMarketplace = onMarketplace,
        onAccepted = { consent = true },
    )
}
