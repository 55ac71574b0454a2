/*
 * Builds the lobby social page, which polls privacy consent, the backend connection and the
 * sign-in limit on a timer and shows either the social directory or a blocking message. One live
 * source and its page state are kept for as long as the page stays composed. The source is
 * refreshed once when it is created, and the state is disposed when the page leaves. Toasts and
 * dialogs are drawn after the page content in the same box, so they sit on top of it.
 */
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.minecraft.class_1074
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.LoadState
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.ToastDefaults
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.consentWidth
import org.melmevik.polyplus.client.network.http.PolyAuthorization
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.privacy.PrivacyConsent

/**
 * After the last Ready or Declined poll, a dropped connection shows Connecting for this long
 * before it shows SignedOut.
 */
private const val CONNECT_GRACE_MILLIS = 4_000L

private const val POLL_MILLIS = 500L

/**
 * Order matters: consent is checked first, so a connected user who withdrew consent still sees
 * Declined. Example: a Ready poll at 10,000 ms sets the deadline to 14,000, and the connection
 * then drops. Polls from 10,500 to 13,500 give Connecting, and the poll at 14,000 gives SignedOut
 * because the comparison is strict.
 */
private fun liveAvailability(deadline: Long): SocialAvailability = when {
    !PrivacyConsent.allowsOnlineServices() -> SocialAvailability.Declined
    PolyConnection.isConnected() -> SocialAvailability.Ready
    System.currentTimeMillis() < deadline -> SocialAvailability.Connecting
    else -> SocialAvailability.SignedOut
}

@Composable
fun rememberAvailability(): SocialAvailability = produceState(
    liveAvailability(System.currentTimeMillis() + CONNECT_GRACE_MILLIS),
) {
    // The deadline is measured again when the producer starts, separately from the one used for
    // the initial value.
    var deadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
    while (true) {
        value = liveAvailability(deadline)
        // Resetting on Declined as well gives the user a full grace period after granting consent,
        // instead of going straight to SignedOut.
        if (value == SocialAvailability.Ready || value == SocialAvailability.Declined) {
            deadline = System.currentTimeMillis() + CONNECT_GRACE_MILLIS
        }
        // The loop never ends by itself; it stops only when produceState cancels the producer as
        // the caller leaves composition.
        delay(POLL_MILLIS)
    }
}.value

@Composable
fun rememberSignInPaused(): Boolean = produceState(PolyAuthorization.isMojangLimited()) {
    while (true) {
        // Polled like availability, so the signed-out message switches text when the limit lifts
        // without reopening the page.
        value = PolyAuthorization.isMojangLimited()
        delay(POLL_MILLIS)
    }
}.value

@Composable
fun rememberSocialPageState(): SocialPageState {
    val source = remember { LiveSocialSource() }
    // Keyed on the source, so a new source would also get a new page state.
    val state = remember(source) { SocialPageState(source) }
    // Runs once per source, loading the social data when the page first appears.
    LaunchedEffect(source) {
        source.refresh()
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs only when the page leaves composition, not on recomposition.
        onDispose { state.onDispose() }
    }
    return state
}

@Composable
fun SocialDialogHost(state: SocialPageState) {
    // A null dialog draws nothing. Closing a dialog clears the field, and that clear is what hides
    // it.
    state.dialog?.let { dialog ->
        with(state.source) { Dialog(dialog, onClose = { state.dialog = null }) }
    }
}

@Composable
fun SocialPage(onBack: () -> Unit) {
    val state = rememberSocialPageState()
    val availability = rememberAvailability()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        PageScrim()
        if (availability == SocialAvailability.Ready) {
            // A fresh snapshot is read on every recomposition of the page.
            SocialDirectory(state, state.source.snapshot(), onBack)
        } else {
            BlockedMessage(availability, state.source, onBack, centerColumn())
        }
        // The toast margin is subtracted so the visible toast edge lines up with the lobby's top
        // and side margins.
        SocialToastHost(
            Modifier.padding(
                top = LobbyLayout.Top - ToastDefaults.Margin,
                end = LobbyLayout.Margin - ToastDefaults.Margin,
            ),
            Alignment.TopEnd,
        )
        SocialDialogHost(state)
    }
}

@Composable
fun BlockedMessage(availability: SocialAvailability, source: SocialSource, onBack: () -> Unit, modifier: Modifier) {
    val signInPaused = rememberSignInPaused()
    Box(modifier, contentAlignment = Alignment.Center) {
        when (availability) {
            SocialAvailability.Declined -> ConsentStep(
                "Friends, messages and hosted worlds need online services.",
                Modifier.width(consentWidth),
                onBack,
                {},
            )

            // The sign-in-limit flag swaps both the title and the body text.
            SocialAvailability.SignedOut -> EmptyState(
                title = if (signInPaused) class_1074.method_4662("polyplus.signIn.limited.title") else "Not signed in",
                modifier = Modifier.width(consentWidth).socialSurface(),
                body = if (signInPaused) {
                    class_1074.method_4662("polyplus.signIn.limited")
                } else {
                    "Friends, messages and hosted worlds need a signed-in Minecraft account and a connection to OneClient."
                },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton("Back", onClick = onBack, size = ControlSize.Large)
                    // Reconnect to the backend, then reload the social data.
                    TextButton("Try again", icon = "refresh", onClick = { PolyConnection.reconnect(); source.refresh() }, style = ControlStyle.Primary, size = ControlSize.Large)
                }
            }

            else -> EmptyState(
                title = "Connecting",
                modifier = Modifier.width(consentWidth).socialSurface(),
                state = LoadState.Loading,
            )
        }
    }
}
