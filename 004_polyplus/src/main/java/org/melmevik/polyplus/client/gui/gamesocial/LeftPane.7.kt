package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbysocial.NoFriendsMessage
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.SocialListState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.ThreadList
import org.melmevik.polyplus.client.gui.lobbysocial.paging
import org.melmevik.polyplus.client.gui.lobbysocial.requestItems
import org.melmevik.polyplus.client.network.http.responses.Party

/**
 * This one value sets both the column spacing and the button's side padding.
 */
private val Inset = 0.dp

/** A New group action above the scrollable thread list. */
@Composable
private fun GroupsBody(state: SocialPageState, list: SocialListState, snapshot: SocialSnapshot, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Inset), horizontalAlignment = Alignment.Start) {
        // The click lambda is remembered per state, so the button gets the same callback on each
        // recomposition.
        TextButton("New group", "plus", onClick = remember(state) { { state.dialog = SocialDialog.NewGroup } }, modifier = Modifier.padding(horizontal = Inset).fillMaxWidth(), style = ControlStyle.Secondary, size = ControlSize.Large, enabled = true)
        // The weight lets the thread list fill the height left below the button.
        ThreadList(state, list, snapshot, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

/** Friend requests, friends and blocked players in a scrolling list, or the empty message when there are none at all. */
@Composable
private fun FriendsBody(window: SocialWindowState, state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val requests = requestItems(snapshot, state.source)
    // Returning early here means the scroll list is never built for a page with no rows at all.
    if (snapshot.friends.isEmpty() && requests.isEmpty() && snapshot.blocked.isEmpty()) {
        NoFriendsMessage(state, modifier)
        return
    }
    ScrollFade(modifier, 0.dp, paging = paging(state, snapshot, true, SocialList.Incoming, SocialList.Outgoing, SocialList.Friends)) {
        val incoming = requests.size > 0
        val requested = requests.size > 1 && requests[1].kind == RequestKind.Incoming
        val friendsStart = requests.size
        // Each section starts where the previous one ends: with 2 requests, 3 friends and 1
        // blocked, friends start at 2 and blocked players cover 5 up to 6.
        val blockedStart = friendsStart + snapshot.friends.size
        val blockedEnd = blockedStart + snapshot.blocked.size

        if (incoming) key("request-section") { FriendListSectionLabel(tr("gamesocial.requests.incoming"), extraEnd = 2) }
        if (requested) key("requested-section") { FriendListSectionLabel(tr("gamesocial.requests.requested"), gap = 8) }
        requests.forEach { r ->
            key("${if (r.kind == RequestKind.Incoming) "in" else "req"}-${r.player.id}") {
                RequestRow(r.player, r.kind, onNote = { state.dialog = SocialDialog.NoteEdit(r.player) }, onAccept = if (r.kind == RequestKind.Incoming) ({ friendsViewModel.accept(r.player.id) }) else null, onMenu = { anchor -> state.openMenu(anchor, FriendMenuTarget.RequestRow(r.player, lobbySheetBottomY())) }, onDecline = { if (r.kind == RequestKind.Incoming) friendsViewModel.decline(r.player.id) else friendsViewModel.unsend(r.player.id) })
            }
        }
        friendRows(this, snapshot.friends, friendsStart, snapshot.friends.size,
            onClick = state.onUserClick,
            onUserMenu = { user, anchor -> state.openMenu(anchor, FriendMenuTarget.FriendRow(user, lobbySheetBottomY())) },
            note = { user -> Note(user.id) },
            join = { user -> tr("gamesocial.join") to ({ joinFriend(user) }) },
            onMenu = { anchor, user -> state.openMenu(anchor, FriendMenuTarget.FriendRow(user, lobbySheetBottomY())) },
            onNoteClick = { user -> state.dialog = SocialDialog.NoteEdit(user) },
        )

        // The blocked label appears only when at least one blocked player follows it.
        if (blockedStart < blockedEnd) key("blocked-section") { FriendListSectionLabel(tr("gamesocial.blocked"), gap = 8) }
        friendRows(this, snapshot.blocked, blockedStart, snapshot.blocked.size,
            onClick = state.onUserClick,
            onUserMenu = { user, anchor -> state.openMenu(anchor, FriendMenuTarget.BlockedRow(user, lobbySheetBottomY())) },
            note = { Note(it.id) },
            onMenu = { anchor, user -> state.openMenu(anchor, FriendMenuTarget.BlockedRow(user, lobbySheetBottomY())) },
            onNoteClick = { user -> state.dialog = SocialDialog.NoteEdit(user) },
        )
    }
}

/** The search text filters both the thread list and the friend list. */
private fun SocialPageState.onQueryChange(list: SocialListState, value: String) {
    // Both queries are set together so the thread list and the friend list never filter on
    // different text.
    list.query = value
    query = value
}

/** Choosing a tab remembers it and applies its thread filter, if it has one. */
private fun selectTab(chosen: MutableState<LeftTab>, list: SocialListState, entry: LeftTab) {
    chosen.value = entry
    // A tab without a filter leaves the thread list on whatever filter it already had.
    entry.filter?.let { list.chosen = it }
}

/** The party chip toggles the picker while there is no party, otherwise it opens the party. */
private fun SocialWindowState.onPartyChipClick(current: Party?, picking: MutableState<Boolean>) {
    // With no party the chip only shows or hides the picker and never opens a party.
    if (current == null) picking.value = !picking.value else showParty()
}
