/*
 * Builds the social overview pane as Compose UI. It reads the current party from PartyRepository
 * and lists, in a fixed order, the pending invites, the party, the online friends not in that
 * party, and the hosted world. Each section is shown only when it has something to show. When all
 * four are empty, the pane shows a centred add-friend prompt instead. The AddFriend dialog, friend
 * toggles and the message action work by changing or calling SocialPageState.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PartyActions
import org.melmevik.polyplus.client.gui.lobbyshell.PartySeats
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SectionHeading
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialRow
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

/** Columns for party seats and friend cells, and how many online friends are shown. */
private const val SEAT_COLUMNS = 4
private const val FRIEND_COLUMNS = 2
/**
 * Caps the friend tiles, not the count in the heading. With eight and two columns, at most four
 * rows of tiles are drawn.
 */
private const val MAX_FRIENDS = 8

/**
 * Shared spacing for the items inside a section, between friend tiles, and for the closing spacer
 * at the bottom of the scroll area.
 */
private val SectionGap = 12.dp

/**
 * Social overview: pending invites, the current party, online friends who are
 * not in the party (up to [MAX_FRIENDS]) and the hosted world, if any.
 */
@Composable
fun OverviewPane(
    host: SocialHost,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    invites: List<InboxItem>,
    onVoice: () -> Unit,
    modifier: Modifier,
) {
    // collectAsState subscribes to the repository's party flow. This pane recomposes, and
    // re-filters friends, whenever the party changes.
    val current by PartyRepository.party.collectAsState()
    // Copied into a local val because a delegated property can't be smart-cast. This lets the null
    // checks below treat party as a Party.
    val party = current
    // Keeps friends who are online and not party members. When there is no party, `party?.member`
    // is null for everyone, so every online friend is kept.
    val onlineFriends = snapshot.friends
        .filter { it.online && party?.member(it.id) == null }

    // The quiet prompt replaces the list only when all four sources are empty. A hosted world
    // alone is enough to show the list.
    if (invites.isEmpty() && party == null && onlineFriends.isEmpty() && snapshot.hosting == null) {
        QuietOverview(state, snapshot, modifier)
        return
    }

    // The padding leaves out the bottom edge. The trailing spacer inside the scroll content gives
    // that space instead, so it scrolls with the content under the fade.
    ScrollFade(
        modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
        fadeHeight = 28.dp,
    ) {
        // Sections are drawn in this fixed order: invites, party, friends, hosting.
        if (invites.isNotEmpty()) InvitesSection(invites)
        party?.let { PartySection(host, it, onVoice) }
        if (onlineFriends.isNotEmpty()) FriendsSection(state, onlineFriends)
        snapshot.hosting?.let { HostingSection(it) }

        Spacer(Modifier.height(SectionGap))
    }
}

/** Shown when there is nothing to list: a centred prompt to add a friend. */
@Composable
private fun QuietOverview(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Wording depends on whether any friends exist at all.
            PanelTitle(if (snapshot.friends.isEmpty()) "Add a friend to see them here"
            else "None of your friends are online")
            AddFriendButton(state)
        }
    }
}

@Composable
private fun AddFriendButton(state: SocialPageState) {
    TextButton(
        "Add friend",
        themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"),
        Modifier.height(38.dp),
        ButtonStyle.Primary,
        true,
    ) { state.dialog = SocialDialog.AddFriend }
}

@Composable
private fun InvitesSection(invites: List<InboxItem>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading counts every invite, and every invite gets a row inside one shared card.
        SectionHeading("Invites ${invites.size}")
        Column(card(Modifier.fillMaxWidth())) {
            // Only the first row is undivided. With three invites, rows two and three get a
            // divider, so no line sits above the top of the card.
            invites.forEachIndexed { index, item -> InviteRow(item, divided = index > 0, card = true) }
        }
    }
}

@Composable
private fun PartySection(host: SocialHost, party: Party, onVoice: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the heading take the leftover width, which pushes PartyActions to
            // the right end of the row. The "of 8" is fixed text, not read from the party.
            SectionHeading("Party ${party.members.size} of 8",
                Modifier.weight(1f))
            PartyActions(party, onVoice)
        }
        PartySeats(host, party, SEAT_COLUMNS)
    }
}

@Composable
private fun FriendsSection(state: SocialPageState, online: List<SocialPerson>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The count covers all online friends, even those past the cap. With 11 online, the
        // heading reads "Online 11" but only 8 tiles are drawn.
        SectionHeading("Online ${online.size}")

        // Takes the first eight friends and groups them into rows of two. Five friends give rows
        // of 2, 2 and 1, and the last row gets the padding spacer below.
        online.take(MAX_FRIENDS).chunked(FRIEND_COLUMNS).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SectionGap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { person ->
                    FriendCell(state, person, Modifier.weight(1f))
                }
                // Pad a short final row so cells keep their width.
                if (row.size < FRIEND_COLUMNS) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A friend tile: head, name and status, with a context menu, click toggle and message button. */
@Composable
private fun FriendCell(state: SocialPageState, person: SocialPerson, modifier: Modifier) {
    // One hover source feeds two things: `interaction` drives `hoverable`, and `hovered` is passed
    // to `socialRow` for the row's look.
    val (interaction, hovered) = rememberSocialHover()
    // Padding comes after `clickableWithSound`, so it sits inside the click area. The whole 52dp
    // tile, inset included, toggles the person.
    Row(
        modifier
            .height(52.dp)
            .socialRow(false, hovered)
            .contextMenu { friendRowItems(state, person) }
            .hoverable(interaction)
            .clickableWithSound { state.toggle(person) }
            .padding(start = 8.dp, end = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(person, 38.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label(person.name, 14.sp, weight = FontWeight.Medium)
            Label(person.status, 12.sp, color = mutedText)
        }
        IconButton(
            themedIcon("assets/polyplus/mainmenu/message-chat-circle.svg"),
            "Message",
            Modifier,
        ) { state.source.message(person) }
    }
}

@Composable
private fun HostingSection(name: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionHeading("Hosting")
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThemedIcon("assets/polyplus/mainmenu/globe-01.svg", socialTextPrimary, 18.dp)
            Label(name, 14.sp, Modifier.weight(1f), weight = FontWeight.Medium)
            // Passes a reference to `SocialHosting.stop`. Pressing the button ends hosting without
            // going through the snapshot or page state.
            TextButton("Stop hosting", Modifier.height(38.dp), action = SocialHosting::stop)
        }
    }
}
