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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.popupSurface
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.privacy.PrivacyConsent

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
 * flow's lifecycle (OnboardingFlow()). While the online-services terms are unanswered it shows their
 * consent step (the Terms step; Agree records the accepted versions); then its Done button records
 * the onboarding's answers (the defaults, as chosen) and calls [onComplete]. While the game's
 * accessibility onboarding is due, the startup accessibility intro comes first (its keys move the
 * focus; Skip, Continue and Escape lead on); then the card's controls take the keyboard's focus as
 * any others do, and Escape takes the defaults.
 */
@Composable
fun OnboardingFlow(host: OnboardingHost, modifier: Modifier = Modifier, onComplete: () -> Unit) {
    OnboardingFlow()
    val complete = { finishOnboarding(); onComplete() }
    var intro by remember { mutableStateOf(StartupAccessibility.pending()) }
    if (intro) DisposableEffect(Unit) {
        StartupAccessibility.attach { StartupAccessibility.finish(); intro = false }
        onDispose { StartupAccessibility.detach() }
    } else EscapeCloses(complete)
    var terms by remember { mutableStateOf(PrivacyConsent.needsPrompt()) }
    Box(modifier) {
        if (intro) StartupIntro()
        else if (terms) {
            ConsentStep(
                "Your account, cosmetics, friends and parties need online services.",
                Modifier.width(consentWidth),
                onDismiss = { terms = false },
                onAccepted = { terms = false },
            )
        } else Column(Modifier.width(360.dp).popupSurface().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Welcome to PolyPlus", style = OneConfigTheme.current.typography.title)
            Text(
                "Your settings start from the defaults; change them any time in the settings.",
                color = OneConfigTheme.current.mutedText,
            )
            TextButton("Done", complete, style = ControlStyle.Primary, size = ControlSize.Large)
        }
    }
}

/**
 * The startup accessibility intro in its plainest form: the prompt, a button for each control
 * (primary while selected, framed while the keys focus it) and Continue.
 */
@Composable
private fun StartupIntro() {
    val theme = OneConfigTheme.current
    Column(Modifier.width(360.dp).popupSurface().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(StartupAccessibility.promptText(), style = theme.typography.title)
        for (control in StartupAccessibility.controls()) {
            val framed = if (StartupAccessibility.focused(control)) Modifier.border(2.dp, theme.text, RoundedCornerShape(6.dp)) else Modifier
            val last = control == StartupAccessibility.Control.Continue
            TextButton(
                if (last) StartupAccessibility.continueLabel() else StartupAccessibility.label(control),
                { StartupAccessibility.activate(control) },
                framed,
                style = if (last || StartupAccessibility.selected(control)) ControlStyle.Primary else ControlStyle.Secondary,
                fillWidth = true,
            )
        }
    }
}

/**
 * Records the onboarding as answered: the startup accessibility intro finished, the flow done, its
 * screens, mods, motion blur and guide steps seen.
 */
private fun finishOnboarding() {
    StartupAccessibility.finish()
    PolyPlusConfig.onboardingModSettingsChosen = true
    PolyPlusConfig.onboardingMotionBlurChosen = true
    PolyPlusConfig.onboardingGuidesSeen = true
    PolyPlusConfig.onboardingCompleted = true
    PolyPlusConfig.save()
    PolyPlusScreensConfig.onboardingAsked = true
    PolyPlusScreensConfig.save()
}
