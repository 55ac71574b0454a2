package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome

// Fixed row heights for the classic and tight layouts.
private val CLASSIC_ROW = 44.dp
private val TIGHT_ROW = 38.dp

private const val FLAT_DIM = 0.45f

private val TOOLS_GAP = 8.dp

/**
 * Flat step-back spec. The avatar panel's center sits at [FLAT_AVATAR_X] across
 * the viewport and its width keeps [FLAT_AVATAR_SHARE] of the region right of
 * that center, but never below [FLAT_AVATAR_MIN]. The right column is sized from
 * [FLAT_PREVIEW_COLUMN] plus the roster tags' room ([FLAT_TAG_ROOM]).
 */
private const val FLAT_AVATAR_X = 0.35f
/**
 * E.g. a 1000dp viewport puts the center at 350dp, leaving 650dp, so the panel is 552.5dp wide.
 * The 120dp floor takes over below about 217dp.
 */
private const val FLAT_AVATAR_SHARE = 0.85f
private val FLAT_AVATAR_MIN = 120.dp
private val FLAT_PREVIEW_COLUMN = 300.dp
/**
 * The right column comes to 300 + 56 = 356dp.
 */
private val FLAT_TAG_ROOM = 56.dp
private val FLAT_TAG_GAP = 4.dp
private val BAR_HEAD = 30.dp

// Largest upward shift the step-back column gets.
private val AWAY_SHIFT = 48.dp

/**
 * Step-back view of the pause screen: dark chrome behind, the revealed layout on
 * top, and the dismiss layers for the More and Customize panels while they are open.
 */
@Composable
fun BoxScope.StepBackScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    val reveal = rememberReveal()
    val place = rememberPlace()
    val state = rememberPauseState()
    LobbyDarkChrome {
        StepBackBackdrop(screen, reveal)
    }
    BoxWithConstraints(
        Modifier.matchParentSize().graphicsLayer {
            // Only this layout fades with reveal. The chrome backdrop is outside this layer.
            alpha = reveal
        }
    ) {
        StepBackContent(away, narrow, screen, place, state)
    }
    // Box draws later children above earlier ones, so the dismiss layers sit over the revealed
    // content.
    if (screen.moreOpen) {
        MoreDismiss(screen)
    }
    if (screen.customizeOpen) {
        // Declared before its backdrop, so the Customize backdrop draws above this dismiss layer.
        CustomizeDismiss(screen)
        LobbyDarkChrome {
            CustomizeBackdrop(screen)
        }
    }
}
