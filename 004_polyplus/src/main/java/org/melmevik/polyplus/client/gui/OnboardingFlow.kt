package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import org.melmevik.polyplus.client.lobby.StartupOverlay

/**
 * The onboarding flow: follows the startup overlay's card growth and releases the keys
 * its cards registered when it leaves the composition.
 */
@Composable
internal fun OnboardingFlow() {
    // This starts at 0, and the loop stops once cardGrow reaches 1 or more. Until then it polls
    // once per frame for as long as the flow stays composed.
    var grow by remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        // Track the overlay's card growth one frame at a time until it is full.
        while (grow < 1f) {
            // Suspending until the next frame keeps this loop from spinning between frames.
            withFrameNanos { }
            grow = StartupOverlay.cardGrow
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Keys registered for a card must not outlive the flow.
            OnboardingKeys.clear()
        }
    }
}
