package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

private val PickerWidth = 220.dp

@Composable
fun InvitePicker(party: Party?) {
    val friends by FriendsRepository.friends.collectAsState()
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    // With no party this is empty, so every friend becomes a candidate.
    val inParty = party?.members.orEmpty().map(PartyMember::player)
    // Friends not yet in the party, online first, then by display name
    val candidates = friends.filterNot { friend -> inParty.any { PartyRepository.samePlayer(it, friend.player) } }.sortedWith(compareByDescending(Friend::online).thenBy { (names[it.player] ?: it.player).lowercase() })

    Column(
        modifier = popup(Modifier.width(PickerWidth)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Invite to party", modifier = Modifier.weight(1f), style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows at least 1 even with no party or an empty member list, so the count never
            // reads 0 of 8.
            Text("${(party?.members?.size ?: 1).coerceAtLeast(1)} of 8", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The empty message sits above the list, which still renders so more friends can be paged
        // in.
        if (candidates.isEmpty()) Text("No friends to invite yet", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Paging counts all loaded friends, not just candidates, so friends hidden because they
        // are already in the party still count as loaded. The loader reference is remembered per
        // paging instance so it stays the same object across recompositions.
        ScrollFade(Modifier, 6.dp, 280.dp, OneConfigTheme.current.pageBackground, ListPaging(more, loading, friends.size, true, remember(FriendsRepository.friendsPaging) { FriendsRepository.friendsPaging::loadMore })) {
            candidates.forEach { friend ->
                val sent = outgoing.any { invite -> invite.receiver == friend.player }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(names[friend.player] ?: friend.player, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Once an outgoing invite to this friend exists, the button is disabled, so
                    // the same friend cannot be invited twice from here.
                    Button(if (sent) "Sent" else "Invite", primary = !sent, small = true, enabled = !sent, onClick = { PartyRepository.invite(friend.player) })
                }
            }
        }
    }
}
