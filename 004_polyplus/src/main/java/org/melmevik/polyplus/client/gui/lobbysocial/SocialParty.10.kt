package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * The invitable candidates: friends not already in the party, sorted by name. Each row shows
 * "Invite", or "Cancel invite" while an outgoing invite to that friend is pending.
 */
@Composable
fun InvitePicker(party: Party?) {
    // Without a party, nothing is drawn and no invite or name state is collected.
    if (party == null) return
    val outgoing by collectState { PartyRepository.outgoingInvites }
    val names by collectState { PlayerNamesRepository.names }
    // Only friends with canParty who are not already members qualify. Membership is tested with
    // samePlayer rather than equality, and the sort uses the lowercased player key, so letter case
    // never changes the order.
    val candidates = SocialRepository.roster.value.filter { friend ->
        friend.canParty &&
            party.members.none { PartyRepository.samePlayer(it.player, friend.player) }
    }.sortedBy { it.player.lowercase() }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Invite friends",
            style = OneConfigTheme.current.typography.bodyBold,
        )
        if (candidates.isEmpty()) {
            Text(
                "Add some friends to invite them to your party",
                color = OneConfigTheme.current.mutedText,
            )
            // Column is inline, so this return leaves InvitePicker. The heading and hint stay
            // visible, and no rows are built.
            return
        }
        ScrollFade {
            candidates.forEach { friend ->
                // A pending outgoing invite to this friend turns the row's button into "Cancel invite".
                val invite = outgoing.firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlayerHead(seedOf(friend.player), 28.dp, Modifier, shape = headShape(28.dp))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        // A name already in the collected map wins. Otherwise nameOr supplies a
                        // fallback for this player.
                        Text(
                            names[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            if (friend.online) "Online" else "Offline",
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (invite != null) {
                        TextButton(
                            "Cancel invite",
                            remember(invite) { { PartyRepository.cancel(invite) } },
                            Modifier,
                            size = ControlSize.Large,
                        )
                    } else {
                        TextButton(
                            "Invite",
                            remember(friend) { { PartyRepository.invite(friend.player) } },
                            Modifier,
                            style = ControlStyle.Primary,
                            size = ControlSize.Large,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Voice mode select: sends the new mode when the leader picks one.
 */
private fun voiceModeSelected(leader: Boolean, mode: PartyVoiceMode) {
    // Picks by non-leaders are dropped here, so nothing is sent for them.
    if (leader) PartyRepository.setVoiceMode(mode)
}
