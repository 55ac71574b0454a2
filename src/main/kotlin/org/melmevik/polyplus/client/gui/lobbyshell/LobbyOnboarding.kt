package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.OnboardingFlow
import org.melmevik.polyplus.client.gui.OnboardingHost
import org.melmevik.polyplus.client.lobby.LobbyFraming
import org.melmevik.polyplus.privacy.PrivacyConsent
import kotlin.math.roundToInt

// 16:9 reference aspect; on wider screens the pane is shifted right by part of the extra width
private const val REFERENCE_ASPECT = 16f / 9f

// true while any onboarding step still has to be shown
fun onboardingPending(): Boolean =
    !PolyPlusConfig.onboardingCompleted ||
        StartupAccessibility.pending() ||
        PrivacyConsent.needsPrompt() ||
        OnboardingFeatures.needsModSettingsChoice() ||
        OnboardingFeatures.needsMotionBlurChoice() ||
        OnboardingFeatures.needsGuides() ||
        !PolyPlusScreensConfig.onboardingAsked

@Composable
fun BoxScope.LobbySetup(lobby: LobbyShell) {
    val root = LocalRootSize.current
    OnboardingFlow(
        OnboardingHost.Lobby,
        modifier = Modifier
            .align(Alignment.CenterStart)
            // offset the pane from the left margin by a share of the width beyond the reference aspect
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // Width beyond the 16:9 width for this height, never negative. At 2560x1080 the
                // 16:9 width is 1920, so excess is 640; at 16:9 or narrower it is 0.
                val excess = (root.width - REFERENCE_ASPECT * root.height).toDouble().coerceAtLeast(0.0)
                // With 640 excess this adds 640 * 1.58 / 4 = 252.8, rounded to 253, on top of the
                // margin.
                val panePad = LobbyLayout.margin.roundToPx() + (excess * 1.58 / 4.0).roundToInt()
                // The pane keeps its measured width and height but is placed panePad from the left
                // inside a layout as wide as the max constraint.
                layout(constraints.maxWidth, placeable.height) { placeable.place(panePad, 0) }
            }
            // report the pane center to the lobby framing in -1..1 coordinates, y pointing up
            .onGloballyPositioned { coords ->
                val center = coords.boundsInRoot().center
                // Skips the report until the root has a size, which avoids dividing by zero.
                if (root.width > 0f && root.height > 0f) {
                    // A center at 3/4 of the width and 1/4 of the height maps to (0.5, 0.5).
                    LobbyFraming.card(
                        (center.x / root.width) * 2.0 - 1.0,
                        1.0 - (center.y / root.height) * 2.0,
                    )
                }
            },
        onComplete = { lobby.finishSetup() },
    )
}
