/*
 * Builds pieces of the lobby party panel: a popup trigger button, a setter for a shared integer
 * state, and a scrolling list of party-related cards. InviteCardsBody stacks host join requests,
 * an optional hosting card, an optional rejoin card, a leader-moved card and party invites in one
 * column. Two caller-owned states drive controller use: responding is set by the Y button, and
 * inside records whether focus sits within the column. While responding is true and nothing inside
 * holds focus, the column asks for focus; turning responding off clears focus.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.controllerAction
import org.melmevik.compose.host.controller.focusWhenShown
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow

@Composable
private fun popupButtonContent(icon: String, contentDescription: String, tint: Color, open: Boolean, toggle: () -> Unit, triggerModifier: Modifier) {
    // The final argument gets contentDescription only while the popup is closed and null while it
    // is open.
    NavIconButton(icon, contentDescription, toggle, triggerModifier, tint, open, if (open) null else contentDescription)
}

/**
 * Returns a callback that overwrites space with each reported value, so the caller can read the
 * latest one from the same state.
 */
private fun spaceUpdater(space: MutableState<Int>): (Int) -> Unit = { space.value = it }

@Composable
private fun InviteCardsBody(
    maxHeight: Dp?,
    responding: MutableState<Boolean>,
    inside: MutableState<Boolean>,
    shownRequests: List<HostJoinRequests.Request>,
    hosted: LeaderFollow.Hosted?,
    rejoin: SessionInvite?,
    host: SocialHost,
    shownInvites: List<PartyInvite>,
) {
    val focus = LocalFocusManager.current
    // Keyed on responding, so it reruns on every flip; a false value also clears focus on first
    // composition, which makes inside go false.
    LaunchedEffect(responding.value) {
        if (!responding.value) focus.clearFocus()
    }
    // Grows with its content and scrolls once maxHeight is reached.
    ScrollContainer(
        modifier = if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier,
        horizontal = false,
        vertical = true,
    ) {
        // Y starts responding; focus is pulled into the list until one of the cards holds it.
        Column(Modifier.controllerAction(ControllerButton.Y, "Respond", !responding.value, false) { responding.value = true }
            .onFocusChanged { inside.value = it.hasFocus }
            .focusWhenShown(responding.value && !inside.value), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // key(request.id) ties each card's remembered state to its request, so removing one
            // entry does not shift state onto its neighbour.
            shownRequests.forEach { request -> key(request.id) { HostJoinRequestCard(request) } }
            if (hosted != null) LeaderHostingCard(hosted)
            if (rejoin != null) RejoinWorldCard(rejoin)
            // Unlike the cards above it, this one is always composed and gets the host with no
            // condition.
            LeaderMovedCard(host)
            // Invites come last and are keyed by invite.id for the same reason as the requests.
            shownInvites.forEach { invite ->
                key(invite.id) { PartyInviteCard(invite) }
            }
        }
    }
}
