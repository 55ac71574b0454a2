package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.ToastDefaults
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.screens.settings.PauseSettingsLayer

private val POPUP_EDGE = 10.dp

private val SIDE_GAP = 16.dp

/** Side anchor when [side] is set, otherwise the anchor rising above the trigger. */
@Composable
internal fun rememberToolAnchor(side: Boolean): PopupPositionProvider {
    val d = LocalDensity.current
    val gap = with(d) { SIDE_GAP.roundToPx() }
    val margin = with(d) { POPUP_EDGE.roundToPx() }
    // Both anchors are built on every call, so the remembered state keeps the same slots whichever
    // side is picked.
    val above = rememberRiseAnchor()
    // Keyed on the pixel values, so a density change rebuilds the side anchor.
    val beside = remember(gap, margin) { SideAnchor(gap, margin) }
    return if (side) beside else above
}

@Composable
internal fun rememberRiseAnchor(gap: Dp = 10.dp, centered: Boolean = false): PopupPositionProvider =
    rememberAnchoredPosition(
        placement = if (centered) Placement.AboveCenter else Placement.AboveStart,
        gap = gap,
    )

@Composable
private fun pauseRootContent(widthPx: Float, scale: Float, screen: OneClientPauseScreen) {
    Box(Modifier.fillMaxSize()) {
        // Read width in CSS pixels, then commit to one layout.
        val cssWidth = widthPx / scale
        // For example, 2400 px at scale 2 is 1200 CSS pixels, which is below 1300 and counts as
        // narrow.
        val narrow = cssWidth < 1300f
        // One progress value from 0 to 1 over 240 ms, shared by the layout and the settings layer
        // so both move in step.
        val away by Motion.animateFloatAsState(
            if (screen.settingsOpen) 1f else 0f,
            tween(240, easing = FastOutSlowInEasing),
        )
        // stepBack wins over classic when both are set.
        when {
            screen.stepBack -> StepBackScreen(
                scope = this,
                screen = screen,
                narrow = narrow,
                away = away,
            )
            screen.classic -> ClassicScreen(
                scope = this,
                screen = screen,
                narrow = narrow,
                away = away,
            )
            else -> QuickDockScreen(
                scope = this,
                screen = screen,
                narrow = narrow,
                away = away,
            )
        }
        // Over the pause layout but under the toasts and Curtain.
        PauseSettingsLayer(
            scope = this,
            screen = screen,
            away = away,
            effectNavbarHeight = if (screen.stepBack) LobbyLayout.navbarHeight else 0.dp,
        )
        // The toast margin is subtracted so toasts land at the lobby top or at 24.dp.
        SocialToastHost(
            Modifier.padding(top = (if (screen.stepBack) LobbyLayout.top else 24.dp) - ToastDefaults.margin),
        )
        PlayTogetherHooks(host = PauseHost)
        // Drawn last, so it covers every earlier child of the Box.
        Curtain()
    }
}
