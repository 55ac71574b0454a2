package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.HoverState
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * Height of the invite seat row.
 */
private val SeatHeight = 44.dp

// Floating cards for incoming invites, follow and host offers and join requests;
// nothing is shown while all of them are empty.
@Composable
fun PartyInviteCards(host: SocialHost) {
    // Collected as state so the cards recompose whenever the incoming invite list changes.
    val invites by PartyRepository.incomingInvites.collectAsState()
    val hostedRaw = leaderHostedWorld()
    // once dismissed, the hosted card stays hidden
    val hosted = hostedRaw?.takeIf { !it.dismissed }
    val rejoinRaw = rejoinableWorld()
    // no rejoin offer for the session the hosted card already shows
    val rejoin = rejoinRaw?.takeUnless { hosted?.sessionId == it.sessionId }
    val requests = HostJoinRequests.pending
    // The check uses the filtered values, so a dismissed hosted card by itself opens no popup.
    // Returning here skips creating the Popup entirely instead of showing an empty one.
    if (invites.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) return
    // Not focusable, so the cards float above the screen without taking its keyboard focus.
    Popup(
        popupPositionProvider = rememberAbove(true),
        properties = PopupProperties(focusable = false),
    ) {
        partyInviteCardsContent(requests, hosted, rejoin, host, invites)
    }
}

// Trigger row of the invite seat's popover.
@Composable
private fun inviteSeatButton(
    hover: HoverState,
    hasPending: Boolean,
    toggle: () -> Unit,
    triggerModifier: Modifier,
) {
    // A click anywhere on the full-width row toggles the popover, and the row keeps the fixed
    // SeatHeight.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(triggerModifier)
            .height(SeatHeight)
            .rowFrame(false, hover.hovered, socialFieldShape)
            .border(1.dp, socialBorderColor, socialFieldShape)
            .hoverable(hover.interactionSource)
            .oneConfigClickable("Invite to party", toggle),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", OneConfigTheme.current.mutedText, 16.dp)
        Text(
            text = "Invite",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Popover content of the invite seat.
@Composable
private fun inviteSeatPicker(
    party: org.melmevik.polyplus.client.network.http.responses.Party,
    onClose: () -> Unit,
) {
    InvitePicker(party)
}
