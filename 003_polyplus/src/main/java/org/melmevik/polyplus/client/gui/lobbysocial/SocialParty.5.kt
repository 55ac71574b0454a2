package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/** How a pending invite ended. */
internal enum class InviteOutcome {
    Accepted,
    Rejected,
    Expired,
    Failed,
    ;

    val text: String
        get() = when (this) {
            Accepted -> "Joined the party"
            Rejected -> "Declined"
            Expired -> "Invite expired"
            Failed -> "Couldn't join that party"
        }
}

/** Invite flash message, with whether it reports an error. */
private class InviteFlash(
    val text: String,
    val error: Boolean,
)

/** Notices shown for the whole party. */
private class PartyNotices(
    val message: String?,
    val error: Boolean,
    val failure: String?,
)

// Fixed width of the invite picker popup.
private val PickerWidth = 240.dp

@Composable
internal fun InvitePicker(
    party: Party?,
) {
    val friends by FriendsRepository.friends.collectAsState()
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()

    // Friends already in the party are hidden from the picker; online friends come first.
    val members = party?.members ?: emptyList<PartyMember>()
    // Members are matched with samePlayer rather than plain equality. Online friends sort first,
    // then by name ignoring case, using the raw player value when no name is known yet.
    val candidates = friends
        .filter { friend -> members.none { member -> PartyRepository.samePlayer(member.player, friend.player) } }
        .sortedWith(
            compareByDescending<Friend> { it.online }
                .thenBy { (names[it.player] ?: it.player).lowercase() },
        )

    Column(
        modifier = Modifier
            .width(PickerWidth)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(
                text = "Invite to party",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Label(
                text = "${members.size.coerceAtLeast(1)} of 8",
                fontSize = 12.sp,
                color = mutedText,
            )
        }

        // This also shows when every loaded friend is already in the party. ScrollFade below still
        // renders, so more pages can load.
        if (candidates.isEmpty()) {
            Label(
                text = "No friends to invite yet",
                fontSize = 12.sp,
                color = mutedText,
            )
        }
        val friendsPaging = FriendsRepository.friendsPaging
        // Keyed on friendsPaging so the same function reference survives recomposition instead of
        // a new one being handed to ScrollFade each time.
        val loadMore = remember(friendsPaging) { friendsPaging::loadMore }
        ScrollFade(
            modifier = Modifier,
            fadeHeight = 6.dp,
            maxHeight = 280.dp,
            fill = OneConfigTheme.current.pageBackground,
            paging = ListPaging(more, loading, friends.size, true, loadMore),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                candidates.forEach { friend ->
                    PullRowDivider()
                    PickerRow(
                        name = names[friend.player] ?: friend.player,
                        online = friend.online,
                        pending = friend.player in outgoing,
                        onInvite = { PartyRepository.invite(friend.player) },
                    )
                }
            }
        }
    }
}

/** One invite-picker row: presence dot, name, invite button. No state of its own. */
@Composable
private fun PickerRow(
    name: String,
    online: Boolean,
    pending: Boolean,
    onInvite: () -> Unit,
) {
    val interaction = rememberInteractionSource()
    // Hover is tracked on the whole row but only tints the invite button; rowHighlight is told not
    // to show hover.
    val hovered = isHovered(interaction)
    val colors = OneConfigTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .rowHighlight(showHover = false, expanded = false)
            .hoverable(interaction)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot glows only while the friend is online.
        Box(
            modifier = Modifier
                .size(6.dp)
                .dotGlow(if (online) colors.success else colors.onBackgroundDisabled, active = online),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Label(
            text = name,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
            color = if (online) colors.onBackground else colors.onBackgroundDisabled,
        )
        // Once an invite to this player is outstanding, the label replaces the button, so the same
        // invite cannot be sent twice from here.
        if (pending) {
            Label(
                text = "Invited",
                fontSize = 11.sp,
                color = colors.onBackgroundDisabled,
                fontWeight = FontWeight.Medium,
            )
        } else {
            Button(
                onClick = onInvite,
                modifier = Modifier
                    .pointer()
                    .background(
                        if (hovered) colors.secondaryVariantBackground else colors.pageBackground,
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .heightIn(min = 0.dp),
                fill = false,
            ) {
                Label(text = "Invite", fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
