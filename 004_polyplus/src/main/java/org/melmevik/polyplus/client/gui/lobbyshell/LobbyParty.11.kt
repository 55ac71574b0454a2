package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost

@Composable
private fun PartyPopupButton(
	icon: String,
	contentDescription: String,
	tint: Color,
	content: @Composable (close: () -> Unit) -> Unit,
) {
	AnchoredPopup(
		trigger = { open, toggle, triggerModifier ->
			// The tooltip is hidden while the popup is open.
			NavIconButton(
				icon = icon, contentDescription = contentDescription, tint = tint,
				onClick = toggle, modifier = triggerModifier,
				active = open,
				tooltip = if (open) null else contentDescription,
			)
		},
		content = content,
	)
}

@Composable
fun PartyInviteCards(
	host: SocialHost,
) {
	val invites by host.invites.collectAsState()
	val requests = host.hostRequests
	val hosted = host.hostedSession.collectAsState().value
	val rejoin = host.rejoinWorldInvite.collectAsState().value
	// Cards stack top to bottom in this order, 8 dp apart: join requests, hosting, rejoin, leader
	// moved, then invites.
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		// Join requests for the host, at most the three newest.
		requests.takeLast(3).forEach { request ->
			key(request.id) {
				HostJoinRequestCard(request)
			}
		}
		hosted?.let { LeaderHostingCard(it) }
		rejoin?.let { RejoinWorldCard(it) }
		LeaderMovedCard(host)
		// As with join requests, only the last three invites are shown; keying by id keeps each
		// card's state with its own invite when older entries drop off the front.
		invites.takeLast(3).forEach { invite ->
			key(invite.id) { PartyInviteCard(invite) }
		}
	}
}
