package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.LoadState
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ToastDefaults
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.GalaSocialBridge
import org.melmevik.polyplus.privacy.PrivacyConsent

private const val POLL_MILLIS = 500L
private const val CONNECT_GRACE_MILLIS = 4_000L

/**
 * What gates access, evaluated live so the page reacts to connecting, signing in, a dropped
 * connection, or consent with no extra signalling.
 */
private fun liveAvailability(deadline: Long): SocialAvailability = when {
    // Consent is checked first, so a declined user sees Declined even while the connection is up.
    !PrivacyConsent.allowsOnlineServices() -> SocialAvailability.Declined
    // Either a live connection or a signed-in bridge is enough; neither alone is required.
    PolyConnection.isConnected() || GalaSocialBridge.isSignedIn() -> SocialAvailability.Ready
    // Still attempting the initial connect: hold a "Connecting" state instead of flashing
    // "Not signed in" for the blink before the link comes up.
    System.currentTimeMillis() < deadline -> SocialAvailability.Connecting
    else -> SocialAvailability.SignedOut
}

/** Polls availability so the page reacts to connecting, signing in or consent with no extra signalling. */
@Composable
fun rememberAvailability(): SocialAvailability {
    // A page opened mid-connection shows "Connecting" rather than a "Not signed in" blink; the
    // grace period restarts whenever the page was last seen ready or declined.
    val availability by produceState(liveAvailability(System.currentTimeMillis() + CONNECT_GRACE_MILLIS)) {
        // This deadline starts when the producer launches, separate from the one used for the
        // initial value.
        var connectDeadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
        while (true) {
            value = liveAvailability(connectDeadline)
            if (value == SocialAvailability.Ready || value == SocialAvailability.Declined) {
                // Example: last seen Ready at t=10.0s, link drops at t=10.2s; polls show
                // Connecting until t=14.0s, then SignedOut.
                connectDeadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
            }
            // Changes surface within about 500 ms; the loop ends when produceState cancels its
            // coroutine as the page leaves composition.
            delay(POLL_MILLIS)
        }
    }
    return availability
}

@Composable
fun rememberSocialPageState(): SocialPageState {
    // The state is keyed on the source; the source is refreshed once when the page first composes.
    val source = remember { LiveSocialSource() }
    // The source is remembered with no keys, so this state lives as long as the page stays
    // composed.
    val state = remember(source) { SocialPageState(source) }
    // Runs again only if the source instance changes, which the unkeyed remember above never does.
    LaunchedEffect(source) { source.refresh() }
    // Close the open dialog when the page leaves composition.
    DisposableEffect(Unit) { onDispose { state.dialog = null } }
    return state
}

/**
 * Renders the open dialog of [state] on top of the page with [SocialSource.Dialog], clearing it
 * when the dialog is dismissed.
 */
@Composable
internal fun SocialDialogHost(state: SocialPageState) {
    state.dialog?.let { dialog ->
        state.source.Dialog(dialog, { state.dialog = null })
    }
}

@Composable
fun SocialPage(onBack: () -> Unit) {
    val state = rememberSocialPageState()
    val availability = rememberAvailability()
    Box(Modifier.fillMaxSize()) {
        PageScrim()
        if (availability == SocialAvailability.Ready) {
            // The snapshot is read on every recomposition of the page.
            SocialDirectory(this, state, state.source.snapshot(), onBack)
        } else {
            BlockedMessage(availability, state.source, onBack, centerColumn())
        }
        // The page's own toasts sit in its top-end corner, aligned with the page margins.
        SocialToastHost(
            Modifier.padding(
                top = LobbyLayout.top - ToastDefaults.margin,
                end = LobbyLayout.margin - ToastDefaults.margin,
            ),
            Alignment.TopEnd,
        )
        // Drawn last in the Box so the dialog sits above the directory and the toasts.
        SocialDialogHost(state)
    }
}

@Composable
fun BlockedMessage(
    availability: SocialAvailability,
    source: SocialSource,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Every availability state centres in the given column.
    Box(modifier, Alignment.Center) {
        when (availability) {
            SocialAvailability.Declined -> ConsentStep("Friends, messages and hosted worlds need online services.", Modifier.width(consentWidth), onBack, {})
            SocialAvailability.SignedOut -> EmptyState(
                title = "Not signed in",
                description = "Friends, messages and hosted worlds need a signed-in Gala Account.",
                modifier = socialSurface(Modifier.width(consentWidth)),
                action = {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton("Back", onBack, Modifier, size = ControlSize.Large)
                        // Always enabled, so repeated taps each trigger a reconnect and a refresh.
                        TextButton("Try again", "refresh", {
                            // Reconnect, then wait for the live availability to see it through.
                            PolyConnection.reconnect()
                            // The refresh is fired straight after the reconnect call; the page
                            // only leaves SignedOut once the next poll sees Ready.
                            source.refresh()
                        }, Modifier, style = ControlStyle.Primary, size = ControlSize.Large, enabled = true)
                    }
                },
            )
            // Connecting: show the surface rather than a blank page while the connection is made.
            else -> EmptyState(
                title = "Connecting",
                modifier = socialSurface(Modifier.width(consentWidth)),
                loadState = LoadState.Loading,
            )
        }
    }
}
