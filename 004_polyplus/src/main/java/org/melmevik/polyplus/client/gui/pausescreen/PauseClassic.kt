package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPauseConfig

/** Classic layout of the pause screen, with the customize button in the top-left corner. */
@Composable
internal fun BoxScope.ClassicScreen(screen: OneClientPauseScreen, narrow: Boolean, away: Float = 0f) {
    val open = rememberLive({ PolyPlusPauseConfig.classicOpenAnimation })
    // With the open animation off, revealed stays at 1, so only away fades and warps the screen.
    val revealed = if (open) rememberReveal() else 1f
    // [away]: 0 at rest, towards 1 while the screen leaves. Folded into [reveal] so every
    // reveal-driven effect rides along.
    val reveal = revealed * (1f - away)
    // With motion reduced the menu doesn't rise in.
    val warp = if (Motion.reduced) 0f else (1f - reveal) * 16f
    // Any corner other than TOP_RIGHT places the widgets lower.
    val widgetsUp = rememberLive({ PolyPlusPauseConfig.classicWidgetCorner }) == PauseWidgetCorner.TOP_RIGHT
    val place = rememberPlace()
    val state = rememberPauseState()
    val layout = classicLayout(screen.capture.entries)

    Box(
        // Page-tinted scrim that fades in with the reveal.
        Modifier
            .matchParentSize()
            .graphicsLayer {
                alpha = reveal
            }
            .background(OneConfigTheme.current.pageBackground.copy(alpha = 0.35f)),
    )
    // The widgets are laid out against the full screen's constraints.
    BoxWithConstraints(Modifier.matchParentSize()) {
        ClassicWidgets(
            layout, screen, state, place,
            maxWidth, maxHeight, reveal, warp,
            kind = PauseEntryKind.Action,
            spread = !narrow,
            widgetsUp = widgetsUp,
        ) { kind, active -> kind.color(active) }
    }
    // Glass backing behind the customize button in the top-left corner.
    Box(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = CLASSIC_MARGIN, top = CLASSIC_MARGIN)
            // [reveal]-scaled from the middle so the panel warps out with the rest of the widgets.
            .graphicsLayer {
                alpha = reveal
                // The warp is in dp, so it is multiplied by density to get pixels; at reveal 0 the
                // panel sits 16dp lower.
                translationY = warp * density
                transformOrigin = TransformOrigin.Center
                // Shrinks from full size down to half as reveal falls, so reveal 0.5 gives a scale
                // of 0.75.
                scaleX = 1f - 0.5f * (1f - reveal)
                scaleY = 1f - 0.5f * (1f - reveal)
            }
            .blockPointer()
            .pauseGlass(12.dp)
            .padding(3.dp),
    ) {
        CustomizeButton(screen)
    }
    // Added after the button, so it stacks above the earlier layers.
    if (screen.moreOpen) {
        MoreDismiss(screen)
    }
    if (screen.customizeOpen) {
        // Added after the widgets and the button, so it stacks above them, and the panel added
        // next stacks above it.
        CustomizeDismiss(screen)
        // Dropped below the customize button.
        PauseCustomizePanel(
            screen,
            Modifier.align(Alignment.TopStart).padding(start = CLASSIC_MARGIN, top = CLASSIC_MARGIN + CLASSIC_CUSTOMIZE_DROP),
        )
    }
}
