package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow

/**
 * Stacks the last three join requests, the leader-hosting card, the rejoin card,
 * the leader-moved card and the last three inbound party invites.
 */
@Composable
private fun PartyInviteCardsContent(
    requests: SnapshotStateList<HostJoinRequests.Request>,
    hosted: LeaderFollow.Hosted?,
    rejoin: SessionInvite?,
    host: SocialHost,
    invites: State<List<PartyInvite>>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the last three requests show. Keying each card by id keeps its state with that
        // request when an older one drops out.
        requests.takeLast(3).forEach { request ->
            key(request.id) { HostJoinRequestCard(request) }
        }
        // A null value shows no card.
        hosted?.let { LeaderHostingCard(it) }
        rejoin?.let { RejoinWorldCard(it) }
        LeaderMovedCard(host)
        // Reading invites.value here recomposes this column when the list changes. The same
        // last-three window and id keying apply.
        invites.value.takeLast(3).forEach { invite ->
            key(invite.id) { PartyInviteCard(invite) }
        }
    }
}
