/*
 * Lays out the lobby social page as three columns: conversation threads on the left, a centre pane
 * with either the open conversation or the friends roster, and a right pane with either a selected
 * friend's details or the inbox of items waiting on the player. Every composable reads the same
 * SocialPageState and SocialSnapshot. Clicks write back into that state (dialog, query, chosen
 * tab), and the next recomposition re-reads it. So which pane shows follows only from whether
 * state.conversation and state.friend return null. Filters that matter to a single pane are held
 * in remembered Compose state inside that pane.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SelfStatusPicker
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PageTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.leftColumn
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn

@Composable
internal fun BoxScope.SocialDirectory(state: SocialPageState, snapshot: SocialSnapshot, onBack: () -> Unit) {
    // Called on every recomposition with the current snapshot, ahead of building any pane.
    FollowSocialChanges(state, snapshot)
    ThreadsColumn(state, snapshot, leftColumn())
    // A non-null conversation puts the chat in the centre column. Only a null result reaches the
    // elvis and shows the roster instead.
    state.conversation(snapshot)?.let { conversation ->
        ConversationPane(state, conversation.chat, conversation.thread, centerColumn())
    } ?: RosterPane(state, snapshot, onBack, centerColumn())

    val side = rightColumn()
    // The right column uses the same rule: a selected friend replaces the inbox, and the column
    // modifier is computed once and passed to whichever branch runs.
    state.friend(snapshot)?.let { FriendDetailPanel(state, snapshot, it.person, side) } ?: InboxList(state, snapshot, side)
}

@Composable
private fun ThreadsColumn(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    // The list state is remembered against the source and snapshot. tab is what filter resolves
    // for this snapshot, and the chips below compare against it, so chip highlighting follows the
    // resolved tab rather than the raw list.chosen.
    val list = rememberSocialListState(state.source, snapshot)
    val tab = list.filter(snapshot)
    Column(modifier.panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PanelTitle("Messages", Modifier.weight(1f))
            // The reply filter cycles through list.replies and is offered only while the Special
            // tab is the resolved tab.
            if (tab == ThreadFilter.Special) ReplyFilterButton(list.replies, snapshot.scanningReplies, list::cycleReplies)
            // The tooltip names the action the click will perform, so it flips with
            // list.unreadOnly.
            ToggleIconButton(
                "assets/polyplus/mainmenu/message-chat-circle.svg", list.unreadOnly,
                if (list.unreadOnly) "Show all conversations" else "Show unread only", list::toggleUnread
            )
            ToggleIconButton(
                "search", list.searching, if (list.searching) "Close search" else "Search conversations", list::toggleSearch
            )
            // Opening the dialog is only an assignment to state.dialog; the page reacts when it
            // recomposes.
            IconButton(themedIcon("plus"), "New group", Modifier) { state.dialog = SocialDialog.NewGroup }
        }
        if (list.searching) {
            TextField(
                list.query, { list.query = it }, Modifier.fillMaxWidth().height(38.dp), "Search conversations",
                themedIcon("search"), 64, false
            )
        }
        SelfStatusPicker(Modifier.fillMaxWidth())
        // The chat-as picker appears only when the snapshot has at least one delegation.
        if (snapshot.delegations.isNotEmpty()) ChatAsPicker(state, snapshot)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            list.tabs(snapshot).forEach { entry ->
                Box {
                    Chip(entry.name, entry == tab) { list.chosen = entry }
                    // When badged returns true for a tab, a 6dp accent dot is pinned to the
                    // top-end corner of that tab's chip Box.
                    if (list.badged(entry, snapshot)) Box(Modifier.align(Alignment.TopEnd)
                        .size(6.dp).clip(OneConfigTheme.current.circleShape).background(OneConfigTheme.accent))
                }
            }
        }
        // weight(1f) gives the thread list all the height left in the column after the header
        // rows.
        ThreadList(state, list, snapshot, Modifier.fillMaxWidth().weight(1f))
    }
}

/**
 * An active toggle gets the accent background and accent text colour. An inactive one passes null
 * for the background and uses socialTextPrimary.
 */
@Composable
fun ToggleIconButton(icon: String, active: Boolean, tooltip: String, onClick: () -> Unit) = IconButton(
    themedIcon(icon), tooltip, null,
    Modifier,
    if (active) OneConfigTheme.accent else null,
    if (active) OneConfigTheme.current.accentTextColor else socialTextPrimary,
    TooltipPlacement.BelowStart, onClick
)

@Composable
private fun RosterPane(state: SocialPageState, snapshot: SocialSnapshot, onBack: () -> Unit, modifier: Modifier) {
    // The filter lives in remember inside this pane. When a conversation opens, the elvis in
    // SocialDirectory removes the roster from composition, so the filter returns to All when the
    // roster comes back.
    var filter by remember { mutableStateOf(FriendFilter.All) }
    Column(modifier.panel(), verticalArrangement = Arrangement.Top) {
        RosterHeader(state, snapshot, filter, onBack) { filter = it }
        val body = Modifier.fillMaxWidth().weight(1f)
        // Requests and Blocked bypass the empty-roster check. Every other filter shows
        // NoFriendsMessage when the friend list is empty, before any filtering is applied. Paging
        // is flagged true only for the All filter.
        when (filter) {
            FriendFilter.Requests -> RequestList(state, snapshot, body)
            FriendFilter.Blocked -> BlockedList(state, snapshot, body)
            else -> if (snapshot.friends.isEmpty()) NoFriendsMessage(state, body)
                else Roster(state, visibleFriends(state, snapshot, filter), body,
                    state.paging(snapshot, filter == FriendFilter.All, SocialList.Friends))
        }
    }
}

@Composable
private fun RosterHeader(
    state: SocialPageState, snapshot: SocialSnapshot, filter: FriendFilter, onBack: () -> Unit, onFilter: (FriendFilter) -> Unit
) {
    // Only incoming requests count toward the chip label; outgoing ones are ignored.
    val requests = snapshot.requests.count { it.incoming }
    Row(
        Modifier.fillMaxWidth().height(58.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        BackButton(onBack)
        PageTitle("Friends", Modifier.padding(end = 2.dp))
        TextField(
            state.query, { state.query = it }, Modifier.weight(1f).height(38.dp), "Search friends",
            themedIcon("search"), 64, false
        )
        // A chip gains a count only when its list is non-empty. For example, 3 incoming requests
        // produce "Requests " followed by countLabel(3, Incoming), while 0 leaves the bare enum
        // name.
        FriendFilter.entries.forEach { entry ->
            val label = when {
                entry == FriendFilter.Requests && requests > 0 -> "Requests ${snapshot.countLabel(requests, SocialList.Incoming)}"
                entry == FriendFilter.Blocked && snapshot.blocked.isNotEmpty() ->
                    "Blocked ${snapshot.countLabel(snapshot.blocked.size, SocialList.Blocked)}"
                else -> entry.name
            }
            Box(Modifier) {
                Chip(label, entry == filter) { onFilter(entry) }
            }
        }
        TextButton(
            "Add friend", themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"), Modifier.height(38.dp),
            ButtonStyle.Secondary, true
        ) { state.dialog = SocialDialog.AddFriend }
    }
}

@Composable
private fun InboxList(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    // The inbox pages over both the Incoming and Outgoing lists.
    val items = inboxItems(snapshot, state.source)
    Column(modifier.panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PanelTitle("Waiting on you")
            // The count label is shown only when snapshot.waiting is above zero.
            if (snapshot.waiting > 0) Label(snapshot.countLabel(snapshot.waiting, SocialList.Incoming), 14.sp, color = mutedText)
        }
        val paging = listPaging(state.source, snapshot, true, SocialList.Incoming, SocialList.Outgoing)
        if (items.isEmpty()) {
            // The paging is still handed to FillWhenEmpty when no items are present.
            FillWhenEmpty(paging)
            EmptyState("Nothing waiting", Modifier.weight(1f).fillMaxWidth(), "Invites and friend requests show up here.")
        } else ScrollFade(Modifier.weight(1f).fillMaxWidth(), 0.dp, paging = paging) {
            // groupBy keeps sections in the order they first appear in items, so the order of the
            // headings follows inboxItems.
            items.groupBy { it.section }.forEach { (section, entries) ->
                SectionHeading(section, Modifier.padding(top = 6.dp, bottom = 6.dp))
                entries.forEach { InboxLine(it) }
            }
        }
    }
}
