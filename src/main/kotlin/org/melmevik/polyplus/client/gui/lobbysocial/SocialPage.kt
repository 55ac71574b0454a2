/*
 * Shows the lobby's social page, choosing between the social directory and a blocked message from
 * an availability value that is re-polled every half second from privacy consent and the
 * connection state. Page state lives in one remembered holder that wraps a live source, which is
 * refreshed once when the page enters composition. Toast, dialog and confirm-prompt hosts are
 * placed after the content inside the context-menu host, so they draw above it.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.ConfirmPromptHost
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * How long a missing connection still counts as "connecting" before the page reports "not signed
 * in".
 */
private const val CONNECT_GRACE_MILLIS = 4_000L

/** How often the availability is re-checked. */
private const val POLL_MILLIS = 500L

/**
 * Order matters: consent is checked first, so a declined user sees Declined even while connected,
 * and the deadline only decides between Connecting and SignedOut. With a deadline 4000 ms ahead, a
 * disconnected check at 1000 ms gives Connecting and one at 4500 ms gives SignedOut.
 */
private fun liveAvailability(deadline: Long): SocialAvailability = when {
    !PrivacyConsent.allowsOnlineServices() -> SocialAvailability.Declined
    PolyConnection.isConnected() -> SocialAvailability.Ready
    System.currentTimeMillis() < deadline -> SocialAvailability.Connecting
    else -> SocialAvailability.SignedOut
}

/** Polls consent and connection state, giving a fresh connection a short grace window. */
@Composable
fun rememberAvailability(): SocialAvailability {
    // The initial value gets its own grace deadline so the first frame already shows Connecting
    // rather than SignedOut. The loop then runs until the producer coroutine is cancelled when
    // this leaves composition.
    val availability by produceState(liveAvailability(System.currentTimeMillis() + CONNECT_GRACE_MILLIS)) {
        var deadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
        while (true) {
            value = liveAvailability(deadline)
            // While ready or declined the grace window is kept fresh, so a later
            // connection loss shows "connecting" before "not signed in".
            if (value == SocialAvailability.Ready || value == SocialAvailability.Declined) {
                // Example: a connection that was Ready drops between polls, so the deadline is at
                // most 500 ms old and Connecting shows for about 3.5 to 4 seconds before
                // SignedOut.
                deadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
            }
            delay(POLL_MILLIS)
        }
    }

    return availability
}

/** The page's entire client-side state, gathered behind one handle. */
@Composable
fun rememberSocialPageState(): SocialPageState {
    // Remembered without keys, so one source lives as long as the page, and the state keyed on it
    // is never rebuilt.
    val source = remember { LiveSocialSource() }
    val state = remember(source) { SocialPageState(source) }
    // Keyed on the source, so the refresh runs once per source instance and not on each
    // recomposition.
    LaunchedEffect(source) { source.refresh() }
    DisposableEffect(Unit) { onDispose { state.dialog = null } }
    return state
}

/** Renders whatever dialog the page currently has open. */
@Composable
fun SocialDialogHost(state: SocialPageState) {
    // Nothing is composed while no dialog is open.
    val dialog = state.dialog ?: return
    with(state.source) {
        // Dialog is resolved in the source's scope. Closing it clears the dialog, which makes this
        // host compose nothing on the next pass.
        Dialog(dialog) { state.dialog = null }
    }
}

@Composable
fun SocialPage(onBack: () -> Unit) {
    val state = rememberSocialPageState()
    val availability = rememberAvailability()

    Box(Modifier.fillMaxSize()) {
        ContextMenuHost {
            PageScrim()
            if (availability == SocialAvailability.Ready) {
                // A new snapshot is read on every recomposition while Ready.
                SocialDirectory(state, state.source.snapshot(), onBack)
            } else {
                // The source is passed through so "Try again" can refresh it.
                BlockedMessage(availability, state.source, onBack, centerColumn())
            }
            SocialToastHost(
                Modifier.align(Alignment.TopEnd).padding(top = LobbyLayout.top, end = LobbyLayout.margin),
            )
            SocialDialogHost(state)
            ConfirmPromptHost()
        }
    }
}

@Composable
fun BlockedMessage(
    availability: SocialAvailability,
    source: SocialSource,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        when (availability) {
            SocialAvailability.Declined -> ConsentStep(
                "Friends, messages and hosted worlds need online services.",
                Modifier.width(consentWidth),
                onBack,
                {},
            )
            SocialAvailability.SignedOut -> {
                EmptyState(
                    title = "Not signed in",
                    modifier = Modifier.width(consentWidth).socialSurface(),
                    text = "Friends, messages and hosted worlds need a signed-in Minecraft account and a connection to OneClient.",
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton("Back", Modifier.height(38.dp), onClick = onBack)
                        // Reconnects and then refreshes the source. The availability poll picks up
                        // the new connection within one 500 ms interval, separately from this
                        // click.
                        TextButton(
                            "Try again",
                            themedIcon("refresh"),
                            Modifier.height(38.dp),
                            ButtonStyle.Primary,
                            true,
                            onClick = {
                                PolyConnection.reconnect()
                                source.refresh()
                            },
                        )
                    }
                }
            }
            // Still inside the connection grace window.
            else -> EmptyState("Connecting", Modifier.width(consentWidth).socialSurface())
        }
    }
}
