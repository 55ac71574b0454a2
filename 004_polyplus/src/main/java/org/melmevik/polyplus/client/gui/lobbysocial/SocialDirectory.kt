/*
 * Lays out the lobby social page as three columns drawn from one SocialPageState and one
 * SocialSnapshot. The left column holds the message threads. The middle shows the open
 * conversation or the friend roster. The right shows the selected friend's profile or the invites
 * and requests inbox. Each column works out what it shows from the state and snapshot on every
 * composition. Clicks write back into shared state fields such as dialog, query or the list
 * state's chosen filter, and the next composition follows those changes. Search inputs are cut to
 * SEARCH_MAX_LENGTH characters before they are stored.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ChipDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SelfStatusPicker
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.centerColumn
import org.melmevik.polyplus.client.gui.lobbyshell.leftColumn
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn

/** Cap on the search fields' query length. */
const val SEARCH_MAX_LENGTH = 64

/**
 * Draws into the caller's BoxScope, and each column places itself with the leftColumn,
 * centerColumn or rightColumn modifier. onBack is used only by the roster's header, so there is no
 * back button while a conversation fills the middle.
 */
@Composable
fun BoxScope.SocialDirectory(
    state: SocialPageState,
    snapshot: SocialSnapshot,
    onBack: () -> Unit,
) {
    // Called before any column with the same state and snapshot, on every composition of the page.
    FollowSocialChanges(state, snapshot)
    ThreadsColumn(state, snapshot, leftColumn())

    /** The one middle pane: the open conversation if a thread is chosen, otherwise the friend roster. */
    val conversation = state.conversation(snapshot)
    if (conversation != null) {
        // The chat and thread are passed separately, taken from the one conversation that
        // state.conversation resolved against this snapshot.
        ConversationPane(state, conversation.chat, conversation.thread, centerColumn())
    } else {
        RosterPane(state, snapshot, onBack, centerColumn())
    }

    /** Right column shows the selected friend's profile, or the inbox when no friend is selected. */
    val right = rightColumn()
    state.friend(snapshot)?.let {
        FriendDetailPanel(state, snapshot, it.person, right)
    } ?: InboxList(state, snapshot, right)
}

/**
 * The left column's thread list state is remembered against state.source and the snapshot. Its
 * header toggles, search field, status pickers and filter tabs all drive the ThreadList at the
 * bottom.
 */
@Composable
private fun ThreadsColumn(state: SocialPageState, snap: SocialSnapshot, modifier: Modifier) {
    val threads = rememberSocialListState(state.source, snap)
    // active is the filter actually in force, worked out by threads.filter(snap), and it can
    // differ from threads.chosen. The tab highlight and the reply-filter check compare against
    // active, so they follow what the list really shows.
    val active = threads.filter(snap)
    Column(
        modifier.panel().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        /** Title row: the reply filter (only under the special filter), the unread and search toggles,
         * and the new group button. */
        Row(verticalAlignment = Alignment.CenterVertically) {
            PanelTitle("Messages", modifier = Modifier.weight(1f))
            // The reply mode button exists only under the Special filter; its badge follows
            // snap.scanningReplies.
            if (active == ThreadFilter.Special) {
                ReplyFilterButton(
                    mode = threads.replies,
                    badge = snap.scanningReplies,
                    onClick = threads::cycleReplies,
                )
            }
            ToggleIconButton(
                icon = "assets/polyplus/mainmenu/message-chat-circle.svg",
                active = threads.unreadOnly,
                tooltip = if (threads.unreadOnly) "Show all conversations" else "Show unread only",
                onClick = threads::toggleUnread,
            )
            ToggleIconButton(
                icon = "search",
                active = threads.searching,
                tooltip = if (threads.searching) "Close search" else "Search conversations",
                onClick = threads::toggleSearch,
            )
            IconButton(
                icon = "plus",
                tooltip = "New group",
                onClick = { state.dialog = SocialDialog.NewGroup },
                modifier = Modifier.size(34.dp),
                tooltipPlacement = TooltipPlacement.BelowStart,
                tint = OneConfigTheme.current.textColor,
            )
        }
        // The field is composed only while searching. Typed or pasted text is cut to its first 64
        // characters, so a 70-character paste keeps 64.
        if (threads.searching) {
            SearchField(
                value = threads.query,
                onValueChange = { threads.query = it.take(SEARCH_MAX_LENGTH) },
                placeholder = "Search conversations",
                modifier = Modifier.fillMaxWidth(),
            )
        }
        SelfStatusPicker(Modifier.fillMaxWidth())
        // The chat-as picker appears only when the snapshot has at least one delegation.
        if (snap.delegations.isNotEmpty()) ChatAsPicker(state, snap)

        /** Thread filter tabs; a dot marks tabs with something new. */
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The set of tabs comes from the snapshot, so tabs can appear or vanish between
            // snapshots. A click only sets chosen, and active is worked out again on the next
            // pass.
            threads.tabs(snap).forEach { filter ->
                Box(contentAlignment = Alignment.TopStart) {
                    Chip(filter.name, selected = filter == active, onClick = { threads.chosen = filter })
                    if (threads.badged(filter, snap)) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(6.dp)
                                .clip(OneConfigTheme.current.circleShape)
                                .background(OneConfigTheme.accent),
                        )
                    }
                }
            }
        }
        // weight(1f) gives the list all the height left after the header rows, pickers and tabs.
        ThreadList(
            state, threads, snap,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}

/** Flat icon button for the threads-list header toggles, recolored accent when active. */
@Composable
fun ToggleIconButton(
    icon: String,
    active: Boolean,
    tooltip: String,
    onClick: () -> Unit,
) {
    // selected and tint both follow active, so the highlight and the icon colour always agree. The
    // 34dp size matches the New group button in the same row.
    IconButton(
        icon = icon,
        tooltip = tooltip,
        onClick = onClick,
        selected = active,
        tooltipPlacement = TooltipPlacement.BelowStart,
        tint = if (active) OneConfigTheme.current.accentTextColor else socialTextPrimary,
        modifier = Modifier.size(34.dp),
    )
}

/** Friend roster plus the request queue with its filter tabs. The search field + filter tabs are the
 * one shared header (`RosterHeader`); the body is whichever list their tab picks. */
@Composable
private fun RosterPane(state: SocialPageState, snap: SocialSnapshot, onBack: () -> Unit, modifier: Modifier) {
    // The filter lives only while RosterPane is composed. Opening a conversation swaps this pane
    // out in SocialDirectory, so the tab resets to All when the roster returns.
    var filter by remember { mutableStateOf(FriendFilter.All) }
    Column(modifier.panel()) {
        RosterHeader(
            state, snap, filter,
            onBack = onBack,
            onFilter = { filter = it },
        )

        val listModifier = Modifier.fillMaxWidth().weight(1f)
        // Requests and Blocked are checked before the empty-roster case, so those tabs still show
        // their lists when there are no friends. The boolean passed to paging is true only on the
        // All tab.
        when {
            filter == FriendFilter.Requests -> RequestList(state, snap, listModifier)
            filter == FriendFilter.Blocked -> BlockedList(state, snap, listModifier)
            snap.friends.isEmpty() -> NoFriendsMessage(state, listModifier)

            else -> Roster(state, visibleFriends(state, snap, filter), listModifier, paging(state, snap, filter == FriendFilter.All, SocialList.Friends))
        }
    }
}

/** Page header: back button and title, then the search field, the filter tabs and the add friend
 * button in one row. */
@Composable
private fun RosterHeader(
    state: SocialPageState,
    snap: SocialSnapshot,
    filter: FriendFilter,
    onBack: () -> Unit,
    onFilter: (FriendFilter) -> Unit,
) {
    // Only incoming requests count; outgoing ones never add a number to the Requests tab.
    val pending = snap.requests.count { it.incoming }
    PanelHeader(
        title = "Friends",
        titleStyle = pageTitleStyle(),
        leading = { BackButton(onBack) },
        modifier = Modifier.height(58.dp).padding(horizontal = 12.dp),
        spacing = 8.dp,
        actions = {
            SearchField(
                value = state.query,
                onValueChange = { state.query = it.take(SEARCH_MAX_LENGTH) },
                placeholder = "Search friends",
                modifier = Modifier.weight(1f).padding(start = 2.dp),
            )
            TabRow(
                items = FriendFilter.entries.map { tab ->
                    val label = when {
                        // With 3 incoming requests the label is "Requests " followed by
                        // countLabel(3, Incoming). With 0, the tab falls back to its plain enum
                        // name.
                        tab == FriendFilter.Requests && pending > 0 -> "Requests ${snap.countLabel(pending, SocialList.Incoming)}"
                        tab == FriendFilter.Blocked && snap.blocked.isNotEmpty() -> "Blocked ${snap.countLabel(snap.blocked.size, SocialList.Blocked)}"
                        else -> tab.name
                    }
                    // The enum value is the item key, so selected = filter and onSelect pass
                    // FriendFilter values straight through.
                    TabItem(tab, label)
                },
                selected = filter,
                onSelect = onFilter,
                style = TabStyle.Chips,
                size = ChipDefaults.size,
            )
            TextButton("Add friend", "assets/polyplus/mainmenu/user-plus-01.svg", { state.dialog = SocialDialog.AddFriend }, Modifier, ControlStyle.Secondary, ControlSize.Large, true)
        },
    )
}

/**
 * The right column's fallback list mixes invites and requests from inboxItems. Its paging spans
 * both the Incoming and Outgoing lists.
 */
@Composable
private fun InboxList(state: SocialPageState, snap: SocialSnapshot, modifier: Modifier) {
    val entries = inboxItems(snap, state.source)
    Column(
        modifier
            .panel()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanelTitle("Invites and requests")
            // The "new" count line is shown only when snap.waiting is above zero.
            if (snap.waiting > 0) Text(snap.countLabel(snap.waiting, SocialList.Incoming) + " new", color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Paging is built before the branch so both the empty block and the scrolling list are
        // handed the same object.
        val paging = listPaging(state.source, snap, animateEntrance = true, SocialList.Incoming, SocialList.Outgoing)
        if (entries.isEmpty()) {
            /** Empty keeps its own block, no scroll rail. */
            FillWhenEmpty(paging)
            EmptyState(
                "Nothing waiting",
                description = "Invites and friend requests show up here.",
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            )
        } else {
            // groupBy keeps sections in the order each first appears in entries, and keeps entries
            // in order within a section. If inboxItems yields items in sections A, B, A, this
            // gives A with two lines, then B.
            ScrollFade(Modifier.weight(1f).fillMaxWidth(), 0.dp, paging = paging) {
                entries.groupBy { it.section }.forEach { (section, group) ->
                    SectionHeader(
                        section,
                        modifier = Modifier.padding(top = 6.dp, bottom = 6.dp),
                    )
                    group.forEach { InboxLine(it) }
                }
            }
        }
    }
}
