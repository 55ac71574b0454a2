/*
 * Shows a fixed-width popup for inviting friends to the player's party, or to a new one when there
 * is none. Live state comes from the friends, paging, outgoing-invite and player-name repositories
 * through collectAsState, so any change in them recomposes the panel. Friends already in the party
 * are filtered out and the rest are sorted. The rows go into a ScrollFade that is given the paging
 * state and the loadMore callback. Each row's button sends one invite through PartyRepository and
 * turns into Pending while that player is in the outgoing invites.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/** The friend picker panel: lists the friends that are not in the party yet, online ones first. */
@Composable
fun InvitePicker(party: Party?) {
    // This is the whole loaded friends list, not only the candidates, so friends.size passed to
    // ListPaging counts party members too.
    val friends by FriendsRepository.friends.collectAsState()
    // hasMore and loading are only read here to build the ListPaging that goes to ScrollFade with
    // loadMore.
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    // Matched with a plain `in` on friend.player, unlike the member check, which goes through
    // PartyRepository.samePlayer.
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    // With a null party the list is empty, so every friend becomes a candidate.
    val members = party?.members.orEmpty()
    // everyone that is not already in the party is inviteable; offline friends stay in the list
    // too, sorted after the online ones and then by name
    val candidates = friends
        .filter { members.none { member -> PartyRepository.samePlayer(member.player, it.player) } }
        .sortedWith(compareByDescending<Friend> { it.online }
            .thenBy { (names[it.player] ?: it.player).lowercase() })
    // the card keeps a fixed width no matter what is inside
    Column(
        modifier = Modifier.width(PickerWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // title left / count right
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Invite to party",
                Modifier.weight(1f),
                style = PolyTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // coerceAtLeast(1) keeps the count from reading 0, so no party shows "1 of 8" and a
            // three-member party shows "3 of 8".
            Text(
                "${members.size.coerceAtLeast(1)} of 8",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This happens when no friends are loaded or every friend is already a member. The
        // ScrollFade below is still composed, just with no rows.
        if (candidates.isEmpty()) {
            Text(
                "No friends to invite yet",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // the panel caps at 280dp, more friends scroll and the next page loads on demand
        ScrollFade(
            Modifier,
            6.dp,
            280.dp,
            PolyTheme.current.pageBackground,
            ListPaging(more, loading, friends.size, true, FriendsRepository.friendsPaging::loadMore),
        ) {
            for (friend in candidates) {
                // Without a cached name, the raw player value is shown, which is the same fallback
                // the sort key uses.
                val name = names[friend.player] ?: friend.player
                // An offline friend named Alex shows as "Alex (Offline)".
                val label = if (friend.online) name else "$name (Offline)"
                // The pill flips to Pending only when outgoing holds this player, not at the
                // moment of the click.
                val pending = friend.player in outgoing
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Online friends are drawn in the accent color, and offline ones in plain
                    // text.
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = if (friend.online) PolyTheme.current.accent else PolyTheme.current.text,
                        style = PolyTheme.current.typography.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // "Pending" once the request is out and awaiting an answer; it dims the
                    // button and blocks asking twice
                    StatusPill(
                        text = if (pending) "Pending" else "Invite",
                        modifier = Modifier.padding(end = 8.dp),
                        muted = !friend.online && !pending,
                        action = pending,
                        enabled = !pending,
                        onClick = {
                            // offline friends still get the request
                            PartyRepository.invite(listOf(friend.player)) { _, _ -> }
                        }
                    )
                }
            }
        }
    }
}
