/*
 * Builds three Compose pop-up surfaces for the lobby party UI: a popover for one party member, a
 * picker for inviting friends, and a generic two-button party card. The member popover asks helper
 * functions for its optional actions and draws only those that come back. The invite picker reads
 * state flows from the friends, party and player-name repositories and recomposes whenever any of
 * them emits; its buttons call PartyRepository.invite directly. All three use the shared popup
 * styling with 12dp padding, and the card reuses the popover's width.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.Party
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerText

/**
 * PartyCardWidth is defined as this value, so changing it resizes both the member popover and the
 * party card.
 */
private val PartyPopoverWidth = 250.dp

/** The member popover: an identity+status header plus whichever actions apply to this person. */
@Composable
fun MemberPopoverContent(host: SocialHost, party: Party, cell: PartyCell, onClose: () -> Unit) {
    val theme = OneConfigTheme.current
    // A null or empty result means that action does not apply to this person, and its section is
    // skipped below. Only the join and leader builders receive onClose; the mute builder does not.
    val join = memberJoinItem(host, cell, onClose)
    val mute = memberMuteItem(cell)
    val leader = memberLeaderItems(party, cell, onClose)

    Column(
        modifier = Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Quick details
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The head is seeded from the cell id, the same way PartyCard seeds it from its player
            // string.
            val uuid = seedOf(cell.id)
            // The ring is drawn only while the member is speaking; otherwise the empty Modifier
            // makes the then call below a no-op.
            val speakingBorder = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier
            PlayerHead(uuid, 38.dp, shape = headShape(38.dp), modifier = Modifier.then(speakingBorder))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                Text(
                    text = if (cell.leader) "${cell.name} · Leader" else cell.name,
                    style = theme.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Your own cell always counts as online. Any other cell counts as online only when
                // member is non-null and its online flag is true, so a missing member reads as
                // offline.
                Text(
                    text = locationLabel(
                        cell.state,
                        online = if (!cell.self) cell.member?.online == true else true,
                    ),
                    color = theme.mutedText,
                    style = theme.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The voice line takes a row only when voiceLabel returns a value; otherwise the
                // header has just two lines.
                voiceLabel(cell.member, cell.state)?.let {
                    Text(
                        it,
                        color = theme.mutedText,
                        style = theme.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        join?.let {
            OptionalIconTextButton(
                it.label,
                it.icon,
                onClick = it.onClick,
                style = ControlStyle.Primary,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            )
        }

        // The volume control and the mute button share one gate, so the volume control never
        // appears without the mute action.
        mute?.let {
            MemberVolume(cell.id)
            OptionalIconTextButton(
                it.label,
                it.icon,
                onClick = it.onClick,
                style = ControlStyle.Secondary,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            )
        }

        // The whole leader column is left out when no leader items apply. Each entry keeps its own
        // enabled and danger flags.
        if (leader.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                leader.forEach { item ->
                    MenuItem(
                        text = item.label,
                        onClick = item.onClick,
                        size = MenuItemSize.Compact,
                        enabled = item.enabled,
                        danger = item.danger,
                    )
                }
            }
        }
    }
}

private val PickerWidth = 220.dp

@Composable
fun InvitePicker(party: Party?) {
    // Each collectAsState subscribes to a repository flow, and an emission from any of them
    // recomposes the whole picker.
    val friends by FriendsRepository.friends.collectAsState()
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    // With no party, inParty is empty and every friend is a candidate. Matching uses
    // PartyRepository.samePlayer rather than plain equality. For example, friends zed online, amy
    // offline and Bob online sort as Bob, zed, amy: online comes first, then the lowercased
    // display name, which falls back to the raw player string when no name is known.
    val inParty = party?.members.orEmpty().map(PartyMember::player)
    // Friends not yet in the party, online first, then by display name
    val candidates = friends.filterNot { friend -> inParty.any { PartyRepository.samePlayer(it, friend.player) } }.sortedWith(compareByDescending(Friend::online).thenBy { (names[it.player] ?: it.player).lowercase() })

    Column(
        modifier = popup(Modifier.width(PickerWidth)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Invite to party", modifier = Modifier.weight(1f), style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count shows "1 of 8" both when there is no party and when the member list is
            // empty, because of the null default and coerceAtLeast(1). The 8 exists only in this
            // label.
            Text("${(party?.members?.size ?: 1).coerceAtLeast(1)} of 8", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The empty-state text shows only when no candidates remain, but the scroll list below
        // still renders and can still page in more friends.
        if (candidates.isEmpty()) Text("No friends to invite yet", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Paging is given friends.size, the unfiltered friend count, not the number of candidates.
        // The remember keyed on the paging object keeps the same loadMore reference across
        // recompositions.
        ScrollFade(Modifier, 6.dp, 280.dp, OneConfigTheme.current.pageBackground, ListPaging(more, loading, friends.size, true, remember(FriendsRepository.friendsPaging) { FriendsRepository.friendsPaging::loadMore })) {
            // An invite counts as sent when an outgoing invite's receiver equals the friend's
            // player string. This is a plain equality check, unlike the samePlayer check used for
            // filtering above.
            candidates.forEach { friend ->
                val sent = outgoing.any { invite -> invite.receiver == friend.player }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(names[friend.player] ?: friend.player, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // After a click, the button switches to a disabled "Sent" only once
                    // outgoingInvites emits an invite for this friend.
                    Button(if (sent) "Sent" else "Invite", primary = !sent, small = true, enabled = !sent, onClick = { PartyRepository.invite(friend.player) })
                }
            }
        }
    }
}

/**
 * An alias of the popover width, so both pop-ups stay the same size.
 */
private val PartyCardWidth = PartyPopoverWidth

/**
 * The party pop-up card: head + heading/caption, then an optional warning line and a
 * `[cancel | action]` button row.
 */
@Composable
fun PartyCard(
    player: String,
    heading: String,
    caption: String,
    dismissLabel: String,
    onDismiss: () -> Unit,
    acceptLabel: String,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shows [caption] above the heading instead of below. */
    captionFirst: Boolean = false,
    acceptEnabled: Boolean = true,
    /** Gates the cancel button too. */
    dismissEnabled: Boolean = true,
    /** An optional warning line between the header and the buttons. */
    warning: String? = null,
) {
    // The caller's modifier comes before width, popup and padding, so those are applied on top of
    // whatever the caller passes.
    Column(
        modifier = modifier
            .width(PartyCardWidth)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PlayerHead(seedOf(player), 34.dp, Modifier, shape = headShape(34.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Exactly one of this line and the matching line after the heading draws the
                // caption. Every header line is limited to a single line without wrapping and is
                // cut off with an ellipsis.
                if (captionFirst) Text(caption, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(heading, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                if (!captionFirst) Text(caption, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
        }
        // With a null warning the line is left out entirely, and the button row follows the header
        // directly.
        if (warning != null) Text(warning, color = socialDangerText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        // [cancel | action] as one row; each button takes an equal share of the width.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(dismissLabel, onDismiss, Modifier.weight(1f), style = ControlStyle.Secondary, size = ControlSize.Large, enabled = dismissEnabled)
            // Only the accept button carries the fixed icon; the dismiss button is text only.
            TextButton(acceptLabel, "assets/polyplus/mainmenu/log-in-04.svg", onAccept, Modifier.weight(1f), style = ControlStyle.Primary, size = ControlSize.Large, enabled = acceptEnabled)
        }
    }
}
