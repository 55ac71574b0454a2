package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.notFocusable
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyDarkChrome
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellPanel
import org.melmevik.polyplus.client.gui.screens.shellModalSize

/** Upward slide distance for the enter/exit animation. */
private val EnterLift = 24.dp

/** Padding around the card. */
private val EdgeMargin = 28.dp

/**
 * The settings surface shown over an in-game pause screen. Nothing is drawn once settings are closed and
 * [progress] has reached 0. [progress] (0..1) drives a fade + small upward slide so the card eases in/out when
 * toggled; at rest it sits dead-centre. [topInset] shrinks the layer's upper edge.
 */
@Composable
fun BoxScope.PauseSettingsLayer(screen: OneClientPauseScreen, progress: Float, topInset: Dp) {
    val open = screen.settingsOpen
    // Returns only when closed and fully faded, so a closed layer with progress above 0 stays
    // composed and the exit fade can play out.
    if (!open && progress <= 0f) return

    // Escape is bound only while open, so during the exit fade Escape is not handled here.
    if (open) EscapeCloses(screen::closeGameSettings)

    Box(
        Modifier.matchParentSize().padding(top = topInset),
    ) {
        // Click-outside-to-close catcher; inert while animating out.
        Box(
            Modifier.matchParentSize().notFocusable().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = open,
                onClick = screen::closeGameSettings,
            ),
        )

        // Declared after the catcher so the card sits above it and takes pointer input first.
        LobbyDarkChrome {
            ShellPanel(
                title = "Settings",
                onBack = screen::closeGameSettings,
                shell = ScreenShell.InGame,
                modifier = Modifier.align(Alignment.Center).padding(EdgeMargin).shellModalSize().graphicsLayer {
                    alpha = progress
                    // Positive Y moves down, so the card rises as progress grows: at 0.5 it is
                    // 12dp below centre, and at 1 it is at rest.
                    translationY = (1f - progress) * EnterLift.toPx()
                }.notFocusable().clickable(
                    // Swallows clicks on the card so they don't reach the close catcher behind it.
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
                close = true,
            ) {
                SettingsBody({ screen })
            }
        }
    }
}
