package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.features.OnboardingFeatures
import org.melmevik.polyplus.client.gui.OnboardingFlow
import org.melmevik.polyplus.client.gui.OnboardingHost
import org.melmevik.polyplus.client.lobby.LobbyFraming
import org.melmevik.polyplus.privacy.PrivacyConsent
import kotlin.math.roundToInt

/**
 * 16:9, the same ratio as the design size of 1600 by 900.
 */
private const val REFERENCE_ASPECT = 1.7777778f

/**
 * Whether any onboarding step is still pending.
 */
internal fun onboardingPending(): Boolean {
    // Any one unfinished step keeps onboarding pending; the checks stop at the first true one.
    return !PolyPlusConfig.onboardingCompleted ||
            StartupAccessibility.pending() ||
            PrivacyConsent.needsPrompt() ||
            OnboardingFeatures.needsModSettingsChoice() ||
            OnboardingFeatures.needsMotionBlurChoice() ||
            OnboardingFeatures.needsGuides()
}

/**
 * The onboarding card, placed from the left edge of the lobby and reporting its position to [LobbyFraming].
 * On windows wider than the reference aspect the card is shifted right by part of the extra width.
 */
@Composable
internal fun BoxScope.LobbySetup(lobby: LobbyShell) {
    val root = LocalRootSize.current
    OnboardingFlow(
        host = OnboardingHost.Lobby,
        modifier =
            Modifier
                .align(Alignment.CenterStart)
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    // Width beyond a 16:9 window of the same height; zero for narrower windows, so
                    // the card never moves left of the margin.
                    val widened = (root.width - root.height * REFERENCE_ASPECT).toDouble().coerceAtLeast(0.0)
                    // Example: a 2000 by 900 root gives 400 widened, so the offset is the margin
                    // in pixels plus 158.
                    val offset = LobbyLayout.margin.roundToPx() + (widened * 1.58 / 4.0).roundToInt()
                    layout(constraints.maxWidth, placeable.height) {
                        placeable.place(offset, 0)
                    }
                }.onGloballyPositioned { coordinates ->
                    // The card's center in normalized coordinates (-1..1) across the root window.
                    val center = coordinates.boundsInRoot().center
                    // Skips reporting until the root has a size, avoiding infinite or NaN
                    // coordinates.
                    if (root.width > 0f && root.height > 0f) {
                        // Y is flipped so that up is positive.
                        LobbyFraming.card(
                            (center.x / root.width) * 2.0 - 1.0,
                            1.0 - (center.y / root.height) * 2.0,
                        )
                    }
                },
        onFinished = { lobby.finishSetup() },
    )
}
