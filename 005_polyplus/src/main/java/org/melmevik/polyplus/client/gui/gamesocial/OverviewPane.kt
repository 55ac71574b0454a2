/*
 * Builds the social page's overview pane. OverviewPane reads the current party from
 * PartyRepository and keeps the snapshot's friends who are online and not in that party. It then
 * shows either a quiet empty state or a scrolling stack of invite, party, friend and hosting
 * sections, each drawn only when it has content. Clicks write back into SocialPageState (dialog,
 * toggle, source.message) or call SocialHosting.stop, so the pane holds no state of its own beyond
 * remembered lambdas.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.a11y.A11yRole
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.SectionHeader
import org.melmevik.design.ui.components.SelectionDefaults
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.contextMenu
import org.melmevik.design.ui.components.selectableRow
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.PartyActions
import org.melmevik.polyplus.client.gui.lobbyshell.PartySeats
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository

/**
 * Cells per row in the online-friends grid; with MAX_FRIENDS at 8 this gives at most four rows.
 */
private const val FRIEND_COLUMNS = 2

/** How many online friends the overview grid shows at most. */
private const val MAX_FRIENDS = 8

/**
 * Used as the gap inside every section, between grid cells, and as the trailing space after the
 * last section.
 */
private val SectionGap = 12.dp

/**
 * "Overview" mode: pending invites, the current party, online friends who are not in that party,
 * and what you are hosting.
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
	// collectAsState recomposes the pane whenever the party flow emits; a null value means there
	// is no party.
	val party = PartyRepository.party.collectAsState().value
	// Online friends already in the party are dropped so they appear only in the seat strip; e.g.
	// A online in party, B online, C offline gives [B].
	val online = snapshot.friends.filter { it.online && party?.member(it.id) == null }
	// The pane counts as empty only when all four sources are empty; a single pending invite is
	// enough to show the list.
	val empty = invites.isEmpty() && party == null && online.isEmpty() && snapshot.hosting == null

	if (empty) {
		// The early return keeps the empty state from also drawing the scroll container.
		QuietOverview(state, snapshot, modifier)
		return
	}
	// There is no bottom padding here; the trailing spacer below supplies that space.
	ScrollFade(modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp), 28.dp) {
		if (invites.isNotEmpty()) InvitesSection(invites)
		if (party != null) PartySection(host, party, onVoice)
		if (online.isNotEmpty()) FriendsSection(state, online)
		snapshot.hosting?.let { HostingSection(it) }
		// Adds one SectionGap after the last section so the end of the scrolled content is not
		// flush with the edge.
		Spacer(Modifier.height(SectionGap))
	}
}

/**
 * Shown when there is nothing to list; offers the action of adding a friend.
 */
@Composable
private fun QuietOverview(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
	// The quiet state is reached only with no party, so "none online" here means friends exist but
	// none are online; an empty friends list gets the add-a-friend prompt instead.
	EmptyState(
		title = if (snapshot.friends.isEmpty()) "Add a friend to see them here" else "None of your friends are online",
		modifier = modifier,
	) {
		AddFriendButton(state)
	}
}

@Composable
private fun AddFriendButton(state: SocialPageState) {
	// Keyed on state so the same click lambda is reused across recompositions; it only sets
	// state.dialog to AddFriend.
	val open = remember(state) { { state.dialog = SocialDialog.AddFriend } }

	TextButton(
		text = "Add friend",
		icon = "assets/polyplus/mainmenu/user-plus-01.svg",
		onClick = open,
		modifier = Modifier,
		style = ControlStyle.Primary,
		size = ControlSize.Large,
		true,
	)
}

// --- Invites ------------------------------------------------------------------------------------

/** Pending invites as a list inside one card. */
@Composable
private fun InvitesSection(invites: List<InboxItem>) {
	Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
		SectionHeader("Invites ${invites.size}")
		Column(Modifier.fillMaxWidth().card()) {
			// Rows after the first get a divider, so dividers fall only between invites and never
			// above the first one.
			invites.forEachIndexed { index, item ->
				InviteRow(item, divider = index > 0, constrained = true)
			}
		}
	}
}

// --- Party ---------------------------------------------------------------------------------------

/**
 * The party header with its actions, followed by the seat strip shared with the party page.
 */
@Composable
private fun PartySection(host: SocialHost, party: Party, onVoice: () -> Unit) {
	Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// The header weight pushes PartyActions to the row's end; the "of 8" capacity is fixed
			// text, not read from the party.
			SectionHeader("Party ${party.members.size} of 8", Modifier.weight(1f))
			PartyActions(party, onVoice)
		}
		// Four seats per row in this pane, taken from SEAT_COLUMNS.
		PartySeats(host, party, columns = SEAT_COLUMNS)
	}
}

// --- Friends ------------------------------------------------------------------------------------

@Composable
private fun FriendsSection(state: SocialPageState, online: List<SocialPerson>) {
	Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
		SectionHeader("Online ${online.size}")

		// Example: five online friends give [[a,b],[c,d],[e]]; with ten only the first eight are
		// drawn while the header still reads "Online 10".
		online.take(MAX_FRIENDS).chunked(FRIEND_COLUMNS).forEach { row ->
			Row(horizontalArrangement = Arrangement.spacedBy(SectionGap), verticalAlignment = Alignment.Top) {
				for (person in row) FriendCell(state, person, Modifier.weight(1f))
				// A short last row gets a weighted spacer so its lone cell keeps half the width
				// instead of stretching across the row.
				if (row.size < FRIEND_COLUMNS) Spacer(Modifier.weight(1f))
			}
		}
	}
}

@Composable
private fun FriendCell(state: SocialPageState, person: SocialPerson, modifier: Modifier) {
	// The menu items are wrapped in a remembered lambda, so friendRowItems runs only when the
	// lambda is invoked, not on every recomposition.
	val rowItems = remember(state, person) { { friendRowItems(state, person) } }

	// The cell is never drawn as selected; clicking it only calls state.toggle for this person.
	Row(
		modifier
			.height(52.dp)
			.contextMenu(items = rowItems)
			.selectableRow(
				selected = false,
				onClick = { state.toggle(person) },
				label = "${person.name}, ${person.status}",
				role = A11yRole.Button,
			)
			.padding(start = 8.dp, end = 2.dp),
		horizontalArrangement = Arrangement.spacedBy(10.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		PersonHead(person, size = 38.dp)
		Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
			// Name and status are each held to one ellipsized line so every cell keeps its fixed
			// 52 dp height.
			Text(person.name, color = SelectionDefaults.itemContentColor(selected = false), style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
			Text(person.status, style = PolyTheme.current.typography.small, color = SelectionDefaults.itemSecondaryColor(selected = false, base = PolyTheme.current.mutedText), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
		}
		// The message button has its own click, separate from the row's toggle, and hands the
		// person to state.source.message.
		IconButton(
			icon = "assets/polyplus/mainmenu/message-chat-circle.svg",
			contentDescription = "Message",
			onClick = { state.source.message(person) },
			tone = PolyTheme.current.textColor,
			tooltip = TooltipPlacement.BelowStart,
			modifier = Modifier.size(34.dp),
		)
	}
}

// --- Hosting ------------------------------------------------------------------------------------

/** What you are hosting, with a button to stop hosting it. */
@Composable
private fun HostingSection(name: String) {
	Column(verticalArrangement = Arrangement.spacedBy(SectionGap)) {
		SectionHeader("Hosting")
		Row(
			Modifier.fillMaxWidth().padding(horizontal = 8.dp),
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			ThemedIcon("assets/polyplus/mainmenu/globe-01.svg", socialTextPrimary, 18.dp)
			Text(name, Modifier.weight(1f), style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
			// The stop action is a method reference taking no arguments, so it does not depend on
			// the hosted name shown beside it.
			TextButton(
				text = "Stop hosting",
				onClick = SocialHosting::stop,
				size = ControlSize.Large,
			)
		}
	}
}

/**
 * Seat columns for the party strip in this pane; as a top-level constant it can be declared after
 * its use.
 */
private const val SEAT_COLUMNS = 4
