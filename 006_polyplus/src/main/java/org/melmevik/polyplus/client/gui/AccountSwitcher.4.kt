package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.PanelHint
import org.melmevik.polyplus.client.gui.lobbyshell.PanelToggle
import org.melmevik.polyplus.client.social.DiscordLink
import org.melmevik.polyplus.client.utils.ClientPlatform

@Composable
private fun DiscordRow() {
    val uuid = ClientPlatform.localPlayerUuid()
    // Runs once per local player UUID, so switching accounts reloads the link state for the new
    // player.
    LaunchedEffect(uuid) { DiscordLink.refresh() }

    val state by DiscordLink.state.collectAsState()

    val link = state.link
    var confirmUnlink by remember { mutableStateOf(false) }

    // Clears a pending unlink confirmation once the link is gone, so a later link starts with a
    // plain "Unlink" button.
    LaunchedEffect(link) {
        if (link == null) confirmUnlink = false
    }

    val name = link?.let { DiscordLink.label(it) }
    val signedOut =
        state.unavailable == DiscordLink.Unavailable.SignedOut

    // Branch order sets priority: a signed-out state hides everything else, and a known name shows
    // even before loading finishes.
    val subtitle = when {
        signedOut -> "Couldn't connect to Gala Client"
        state.waiting -> "Finish in your browser"
        state.unlinking -> "Unlinking..."
        confirmUnlink -> "Unlink?"
        // Adds "@" only when the label lacks it, so "@name" never becomes "@@name".
        name != null -> if (name.startsWith("@")) name else "@$name"
        !state.loaded -> "Checking..."
        else -> "Not linked"
    }

    ServiceRow("Discord", subtitle, confirmUnlink || signedOut) {
        if (signedOut) {
            LobbyText("Unavailable" , theme().t2)
            return@ServiceRow
        }

        val unlinking = state.unlinking
        val confirmingUnlink = confirmUnlink
        val clickable = !unlinking && (link != null || !state.loaded)

        LobbyPill(
            text = if (link != null) { // linked
                if (confirmingUnlink) "Really unlink?" else "Unlink"
            } else if (state.waiting) "Waiting..."
            else "Link account",
            enabled = clickable,
            destructive = link != null && confirmingUnlink,
            onClick = {
                if (state.waiting) {
                    DiscordLink.cancelLinking()
                } else if (link != null) {
                    // Unlinking takes two clicks: the first only arms the confirmation, the second
                    // unlinks.
                    if (confirmUnlink) {
                        DiscordLink.unlink()
                        confirmUnlink = false
                    } else {
                        confirmUnlink = true
                    }
                } else {
                    DiscordLink.startLinking()
                }
            }
        )
    }

    // joining the server should only be an option if the player is not connected to discord yet.
    if (link == null && state.loaded && !signedOut) {
        PanelToggle(
            title = "Join the Gala Discord",
            value = state.joinServer,
            onChange = {
                DiscordLink.setJoinServer(it)
            }
        )
    }
}

@Composable
private fun ConnectedRows(state: AccountsPanelState) {
    // availability is checked again whenever the consent version changes
    val online = remember(state.consentVersion) { DiscordLink.available() }
    if (!online) {
        DrillRow(
            "globe-01",
            "Turn on online services",
            null,
            onClick = { state.open(AccountsPage.OnlineServices) },
        )
        PanelHint("Linking Discord needs online services.")
        return
    }

    DiscordRow()
}
