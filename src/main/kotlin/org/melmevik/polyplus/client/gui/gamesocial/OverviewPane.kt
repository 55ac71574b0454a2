/*
 * Builds the social overview page. OverviewPane collects the current party from PartyRepository
 * and filters the online friends who are not already in it. If there are no invites, no party, no
 * such friends and no hosting name, it shows an empty state. Otherwise it stacks the invites,
 * party, online-friends and hosting sections inside a ScrollFade, each a column with a header and
 * SectionGap spacing. Clicks are routed through the shared SocialPageState (opening a dialog,
 * toggling a person, sending a message) or to SocialHosting to stop hosting.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.PartyActions
import org.melmevik.polyplus.client.gui.lobbyshell.PartySeats
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * Column count handed to PartySeats for the party grid.
 */
private const val SEAT_COLUMNS = 4
private const val FRIEND_COLUMNS = 2
/**
 * Caps how many friend cells are drawn; the section header still shows the full online count.
 */
private const val MAX_FRIENDS = 8

private val SectionGap = 12.dp

@Composable
fun OverviewPane(
    host: SocialHost, state: SocialPageState, snapshot: SocialSnapshot,
    invites: List<InboxItem>, onVoice: () -> Unit, modifier: Modifier
) {
    // collectAsState recomposes this pane whenever the party flow emits a new value, including
    // null when there is no party.
    val current by PartyRepository.party.collectAsState()
    // Copied into a local val because a delegated property cannot be smart-cast, and the null
    // checks and let below need a stable value.
    val party = current
    // Friends already in the party are shown in the party section instead
    val online = snapshot.friends.filter { it.online && party?.member(it.id) == null }
    // The quiet view appears only when all four sources are empty. For example, a user whose
    // friends are all offline, with no party, invites or hosting, gets QuietOverview.
    if (invites.isEmpty() && party == null && online.isEmpty() && snapshot.hosting == null) {
        QuietOverview(state, snapshot, modifier)
        return
    }
    // Padding is applied on the start, top and end only; the trailing Spacer supplies space at the
    // bottom of the scrolled content.
    ScrollFade(modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp)) {
        if (invites.isNotEmpty()) InvitesSection(invites)
        party?.let { PartySection(host, it, onVoice) }
        if (online.isNotEmpty()) FriendsSection(state, online)
        snapshot.hosting?.let { HostingSection(it) }
        Spacer(Modifier.height(SectionGap))
    }
}

@Composable
private fun QuietOverview(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    // True whenever any friends exist, online or not. This picks the title: all friends offline
    // gives "None of your friends are online", and no friends at all gives the add-a-friend
    // prompt.
    val owned = !snapshot.friends.isEmpty()
    EmptyState(
        title = if (owned) "None of your friends are online" else "Add a friend to see them here",
        modifier = modifier,
        actions = { AddFriendButton(state) }
    )
}

@Composable
private fun AddFriendButton(state: SocialPageState) {
    TextButton(
        "Add friend",
        "assets/polyplus/mainmenu/user-plus-01.svg",
        { state.dialog = SocialDialog.AddFriend },
        Modifier,
        ControlStyle.Primary,
        ControlSize.Large,
        true
    )
}

@Composable
private fun InvitesSection(invites: List<InboxItem>) {
    Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
        SectionHeader("Invites ${invites.size}")
        Column(Modifier.fillMaxWidth().card()) {
            // The first invite row receives false and every later row receives true, so InviteRow
            // can tell the leading row apart from the rest.
            invites.forEachIndexed { index, item -> InviteRow(item, index > 0) }
        }
    }
}

@Composable
private fun PartySection(host: SocialHost, party: Party, onVoice: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the header take up the leftover width, which pushes PartyActions to
            // the end of the row. The member count comes from party.members, while the "of 8" text
            // is fixed.
            SectionHeader("Party ${party.members.size} of 8", Modifier.weight(1f))
            PartyActions(party, onVoice)
        }
        PartySeats(host, party, SEAT_COLUMNS)
    }
}

@Composable
private fun FriendsSection(state: SocialPageState, online: List<SocialPerson>) {
    Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
        SectionHeader("Online ${online.size}")
        // The list is truncated before it is paired. Five online friends give rows of 2, 2 and 1;
        // eleven are cut to 8 and give four full rows, while the header still reads "Online 11".
        online.take(MAX_FRIENDS).chunked(FRIEND_COLUMNS).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(SectionGap), verticalAlignment = Alignment.Top) {
                pair.forEach { person -> FriendCell(state, person, Modifier.weight(1f)) }
                // An odd last row gets a weighted spacer, so its single cell keeps half the width
                // instead of stretching across the row.
                if (pair.size < FRIEND_COLUMNS) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun FriendCell(state: SocialPageState, person: SocialPerson, modifier: Modifier) {
    // The row is passed false as its selection state, so it never looks selected here. A click
    // toggles the person in the shared state, and a right-click opens the same friendRowItems menu
    // that other friend rows use.
    Row(
        modifier.height(52.dp).contextMenu { friendRowItems(state, person) }
            .selectableRow(
                false,
                onClick = { state.toggle(person) },
                label = "${person.name}, ${person.status}",
                role = A11yRole.Button
            )
            .padding(start = 8.dp, end = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonHead(person, 38.dp)
        // The weighted text column absorbs the leftover width, so long names are ellipsized rather
        // than pushing the message button out of the cell.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(person.name, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                color = SelectionDefaults.itemContentColor(false),
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium))
            Text(person.status, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                color = SelectionDefaults.itemSecondaryColor(false, unselected = OneConfigTheme.current.mutedText),
                style = OneConfigTheme.current.typography.small)
        }
        // Messaging goes through state.source rather than the page state itself.
        IconButton(
            "assets/polyplus/mainmenu/message-chat-circle.svg", "Message",
            { state.source.message(person) },
            Modifier.size(34.dp),
            tooltip = TooltipPlacement.BelowStart,
            tint = OneConfigTheme.current.textColor
        )
    }
}

@Composable
private fun HostingSection(name: String) {
    Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
        SectionHeader("Hosting")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ThemedIcon("assets/polyplus/mainmenu/globe-01.svg", socialTextPrimary, 18.dp)
            // The hosting name takes the leftover width and is ellipsized to one line, which keeps
            // the stop button in view.
            Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium))
            // Stopping calls SocialHosting directly. The section disappears only when a later
            // snapshot has a null hosting value.
            TextButton("Stop hosting", { SocialHosting.stop() }, Modifier, size = ControlSize.Large)
        }
    }
}
