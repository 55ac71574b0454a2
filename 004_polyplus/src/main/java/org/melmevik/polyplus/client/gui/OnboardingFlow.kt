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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig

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

/** Where the onboarding flow is shown: the lobby's setup pane. */
enum class OnboardingHost { Lobby }

/**
 * The onboarding flow in [host], laid out by [modifier], in its plainest form: a card over the
 * flow's lifecycle (OnboardingFlow()) whose Done button records the onboarding's answers (the
 * defaults, as chosen) and then calls [onComplete].
 */
@Composable
fun OnboardingFlow(host: OnboardingHost, modifier: Modifier = Modifier, onComplete: () -> Unit) {
    OnboardingFlow()
    Box(modifier) {
        Column(Modifier.width(360.dp).popupSurface().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Welcome to PolyPlus", style = OneConfigTheme.current.typography.title)
            Text(
                "Your settings start from the defaults; change them any time in the settings.",
                color = OneConfigTheme.current.mutedText,
            )
            TextButton("Done", { finishOnboarding(); onComplete() }, style = ControlStyle.Primary, size = ControlSize.Large)
        }
    }
}

/** Records the onboarding as answered: the flow done, its screens, mods, motion blur and guide steps seen. */
private fun finishOnboarding() {
    PolyPlusConfig.onboardingModSettingsChosen = true
    PolyPlusConfig.onboardingMotionBlurChosen = true
    PolyPlusConfig.onboardingGuidesSeen = true
    PolyPlusConfig.onboardingCompleted = true
    PolyPlusConfig.save()
    PolyPlusScreensConfig.onboardingAsked = true
    PolyPlusScreensConfig.save()
}
