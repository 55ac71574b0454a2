package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.lobbysocial.AbovePopup
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * The dots button that opens the party menu above itself.
 * The "Party" label is hidden while the menu is open.
 */
@Composable
private fun PartyMenuButton(party: Party, onVoice: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(
            themedIcon("assets/polyplus/mainmenu/dots-vertical.svg"),
            if (open) null else "Party",
            Modifier,
            { open = !open },
        )
        if (open) {
            // Escape and the popup's own dismissal both close the menu.
            EscapeCloses { open = false }
            AbovePopup(true, { open = false }) {
                // Menu actions get the same close callback, so choosing an item can dismiss the
                // menu.
                PartyMenu(party, onVoice, onClose = { open = false })
            }
        }
    }
}

/**
 * The popup stack of incoming party invites, the leader's hosted world,
 * a rejoinable world and pending host join requests.
 * Renders nothing when there is nothing to show.
 */
@Composable
fun PartyInviteCards(host: SocialHost) {
    val invites by PartyRepository.incomingInvites.collectAsState()
    // A dismissed hosted world counts as absent, so it shows no card and no longer keeps a rejoin
    // card for its session hidden.
    val hosted = leaderHostedWorld()?.takeIf { !it.dismissed }
    // A rejoin card for the same session as the hosted world would be a duplicate.
    val rejoin = rejoinableWorld()?.takeIf { hosted?.sessionId != it.sessionId }
    val requests = HostJoinRequests.pending
    // All five sources must be empty to skip the popup. Otherwise an empty popup would still be
    // created above the host.
    if (invites.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) {
        return
    }
    // Non-focusable, so the cards never take keyboard focus from the screen underneath.
    Popup(rememberAbove(true), properties = PopupProperties(focusable = false)) {
        PartyInviteCardStack(requests, hosted, rejoin, host, invites)
    }
}
