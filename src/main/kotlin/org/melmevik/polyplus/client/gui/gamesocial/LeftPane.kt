/*
 * Builds the left pane of the social window: a header for the signed-in user, a search field,
 * pinned party and world chips, a tab row, and a body chosen from the search text and the current
 * tab. LeftPane creates one SocialListState and hands it to the search field, the tab row, the
 * per-tab action button and the bodies. Because they share it, a query, unread toggle or thread
 * filter set in one place is read by the others. The picked tab is kept in remembered state and
 * checked against the snapshot on every composition before it drives both the tab highlight and
 * the body. The chips switch the SocialWindowState view, while buttons and rows mostly act by
 * setting the page state's dialog or calling its openMenu.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.ThreadList
import org.melmevik.polyplus.client.gui.lobbysocial.rememberSocialListState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.CompactStatusPicker
import org.melmevik.polyplus.client.gui.lobbysocial.ChatAsPicker
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.PlayerStatus
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.PlayerStatusRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.clip
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbysocial.ReplyFilterButton
import org.melmevik.polyplus.client.gui.lobbysocial.SocialListState
import org.melmevik.polyplus.client.gui.lobbysocial.ToggleIconButton
import org.melmevik.polyplus.client.gui.lobbysocial.socialRowFilled
import org.melmevik.polyplus.client.gui.lobbysocial.socialSelectableRow
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.lobbysocial.FriendFilter
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.visibleFriends
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import org.melmevik.polyplus.client.gui.lobbysocial.NoFriendsMessage
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.paging
import org.melmevik.polyplus.client.gui.lobbysocial.requestItems
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.SocialThread
import org.melmevik.polyplus.client.gui.lobbysocial.ThreadRow
import org.melmevik.polyplus.client.gui.lobbysocial.RosterRow
import org.melmevik.polyplus.client.gui.lobbysocial.threadMenuItems
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.gui.lobbysocial.InboxLine
import org.melmevik.polyplus.client.gui.lobbysocial.RosterSections
import org.melmevik.polyplus.client.gui.singleplayer.tr

// Dimension constants used for the left pane's insets and chip sizes.
private val Inset: Dp = 8.dp

private val ChipHeight: Dp = 34.dp

/**
 * Size of the member facepile drawn by partyChipMembers.
 */
private val ChipFace: Dp = 24.dp

/**
 * Takes the caller's modifier for the pane's own bounds and only adds padding to it. The
 * reconnecting flag, invite list and onClose callback are passed straight through to SelfHeader.
 */
@Composable
internal fun LeftPane(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    invites: List<InboxItem>,
    reconnecting: Boolean,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // One list state for the whole pane, built from the page's source and the snapshot. It holds
    // the query, the unread-only toggle, the reply filter and the chosen thread filter that the
    // other parts of the pane read.
    val list = rememberSocialListState(state.source, snapshot, true)
    // The user's last picked tab, which starts on Chats and survives recomposition. Only selectTab
    // writes it.
    val chosen = remember { mutableStateOf(LeftTab.Chats) }
    val active = chosen.value
    // The Special tab only exists while the snapshot has a special target; otherwise fall back to Chats.
    val tab = if (active == LeftTab.Special && !snapshot.specialTarget) LeftTab.Chats else active
    // The column pads its sides by Inset, and the header, field, chip row and tabs add another
    // Inset each. Those rows therefore sit 16dp from the pane's edges, while the body keeps only
    // the outer 8dp.
    Column(
        modifier = modifier.padding(start = Inset, top = 16.dp, end = Inset),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SelfHeader(state, snapshot, reconnecting, onClose, Modifier.padding(horizontal = Inset), invites)
        // Each keystroke goes through onQueryChange, so the list state and the page state receive
        // the same text. Input is capped at 64 characters, and the field's left slot holds the
        // action that belongs to the resolved tab.
        TextField(
            value = list.query,
            onValueChange = { q -> state.onQueryChange(list, q) },
            modifier = Modifier.padding(horizontal = Inset).fillMaxWidth().height(38.dp),
            placeholder = "Search friends and chats",
            icon = "search",
            left = { SearchAction(list, snapshot, tab) },
            maxLength = 64,
            textSize = 14.sp,
        )
        // The two chips split the row by equal weight. When WorldChip returns early it emits
        // nothing, so the party chip becomes the only weighted child and fills the whole row.
        Row(
            modifier = Modifier.padding(horizontal = Inset).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Inset),
            verticalAlignment = Alignment.Top,
        ) {
            PartyChip(window, snapshot, Modifier.weight(1f))
            WorldChip(window, snapshot, Modifier.weight(1f))
        }
        // Tabs highlight the resolved tab, while a pick is stored through selectTab into chosen.
        Tabs(list, snapshot, tab, Modifier.padding(horizontal = Inset)) { picked -> selectTab(chosen, list, picked) }
        // The body takes all height left over after the fixed rows above it and the voice strip
        // below it.
        val body = Modifier.fillMaxWidth().weight(1f)
        // A non-blank query takes priority over the tab, so typing replaces whichever body is
        // showing with search results. Empty or whitespace-only text shows the tab's own body
        // again.
        when {
            // filtered is false only on the Friends tab and is passed on to list.matching for the
            // thread matches.
            list.query.isNotBlank() -> SearchResults(state, list, snapshot, tab != LeftTab.Friends, body)
            tab == LeftTab.Friends -> FriendsBody(window, state, snapshot, body)
            // Chats and Special both fall through to the else branch. What ThreadList shows for
            // them depends on whatever filter selectTab last stored in list.chosen.
            tab == LeftTab.Groups -> GroupsBody(state, list, snapshot, body)
            else -> ThreadList(state, list, snapshot, body)
        }
        // The voice strip is always composed last, below the body, whatever tab or query is
        // active.
        VoiceStrip(window)
    }
}

/**
 * Spacing between SelfHeader's items. At zero, the only gap between the head and the name is the
 * name column's 2dp start padding.
 */
private val Inset_3 = 0.dp

/**
 * The signed-in user's own row at the top of Social: head, name, status,
 * invites bell and close button.
 */
@Composable
internal fun SelfHeader(
    state: SocialPageState,
    snapshot: SocialSnapshot,
    reconnecting: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    invites: List<InboxItem> = emptyList(),
) {
    // Collected as state, so the header recomposes when the player's status changes, which in turn
    // rebuilds selfPerson with a fresh online flag.
    val status by PlayerStatusRepository.status.collectAsState()
    val selfId = ChatIdentity.selfId()
    // The name shown is that of the delegation currently acted as, if any.
    val activeDelegation = snapshot.delegations.find { it.id == snapshot.actAs }
    // When no delegation's id equals actAs, the local player's name is used.
    val activeName = activeDelegation?.name ?: ClientPlatform.localPlayerName()
    // Rebuilt only when the id, the shown name or the status changes. online is true for every
    // status except Offline.
    val selfPerson = remember(selfId, activeName, status) {
        SocialPerson(
            selfId,
            activeName,
            seedOf(selfId),
            realSkin = true,
            online = status != PlayerStatus.Offline,
        )
    }

    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Inset_3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonHead(selfPerson, 40.dp)
        // The name column takes the width left over by the head, bell and close button. A long
        // name is therefore ellipsized to one line instead of pushing them out of the row.
        Column(
            Modifier.weight(1f).padding(start = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                activeName,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // No status picker is offered while the reconnecting flag is set; a muted label takes
            // its place.
            if (reconnecting) {
                Text(
                    "Reconnecting",
                    color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                CompactStatusPicker()
            }
            // The act-as picker appears only when there is at least one delegation to choose from.
            if (snapshot.delegations.isNotEmpty()) {
                ChatAsPicker(state, snapshot)
            }
        }

        // The bell receives the list passed in from LeftPane; callers that omit it get an empty
        // list.
        InvitesBell(invites)

        IconButton(
            "close",
            "Close",
            onClose,
            Modifier.size(34.dp),
            tooltipPlacement = TooltipPlacement.BelowStart,
            color = OneConfigTheme.current.textColor,
        )
    }
}

/**
 * Horizontal padding inside a pinned chip, also used as the diameter of its unread dot.
 */
private val Inset_4 = 8.dp

/**
 * Fixed height shared by every pinned chip.
 */
private val ChipHeight_4 = 32.dp

/**
 * Per-tab action button: nothing on Friends, the reply filter on Special, and the unread-only
 * toggle everywhere else.
 */
@Composable
private fun SearchAction(list: SocialListState, snapshot: SocialSnapshot, tab: LeftTab) {
    // The else branch covers Chats and Groups, which both get the unread-only toggle.
    when (tab) {
        // Friends gets no button, leaving the field's left slot empty.
        LeftTab.Friends -> Unit

        // remember(list) keeps one method reference per list state, so the button receives the
        // same callback object on every recomposition.
        LeftTab.Special -> ReplyFilterButton(
            list.replies,
            snapshot.scanningReplies,
            remember(list) { list::cycleReplies },
        )

        else -> ToggleIconButton(
            "align",
            list.unreadOnly,
            if (list.unreadOnly) "Show all conversations" else "Show unread only",
            remember(list) { list::toggleUnread },
        )
    }
}

/**
 * A fixed-height pinned row with a leading face, a title, an optional detail and an unread dot;
 * it becomes selectable when [onClick] is given.
 */
@Composable
private fun PinnedChip(
    title: String,
    detail: String?,
    modifier: Modifier,
    selected: Boolean = false,
    unread: Boolean = false,
    onClick: (() -> Unit)? = null,
    face: @Composable () -> Unit,
) {
    val theme = OneConfigTheme.current
    // The glass effect, clip and background are applied before the click handling and the padding.
    // The fill is cut to socialFieldShape, and the padding, applied last, only insets the content.
    // The click label joins the title and detail with a comma and a space, for example "Party, 3
    // of 8".
    Row(
        modifier
            .height(ChipHeight_4)
            .then(if (liquidGlassTheme) Modifier.liquidGlass(socialFieldShape, false) else Modifier)
            .clip(socialFieldShape)
            .background(socialControlBackground)
            .then(
                if (onClick != null) Modifier.socialSelectableRow(selected, onClick, listOfNotNull(title, detail).joinToString(", "), socialFieldShape)
                else Modifier
            )
            .padding(start = Inset_4, end = Inset_4),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        face()
        // Computed once and shared by the title, detail and dot colors, so all three agree on
        // whether the row is drawn filled.
        val filled = socialRowFilled(selected)
        Text(
            title,
            color = SelectionDefaults.itemContentColor(filled, ItemSelectionStyle.Accent),
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (detail != null) {
            // The detail takes the remaining width by weight, so it is the text that gets
            // ellipsized first. Without a detail, the unread dot follows straight after the title.
            Text(
                detail,
                Modifier.weight(1f),
                color = SelectionDefaults.itemSecondaryColor(filled, ItemSelectionStyle.Accent, theme.mutedText),
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The dot reuses Inset_4 for its 8dp size. On a filled row it takes the content color,
        // because an accent dot would not stand out against the accent fill.
        if (unread) {
            Box(
                Modifier
                    .size(Inset_4)
                    .clip(theme.circleShape)
                    .let { if (filled) it.background(SelectionDefaults.itemContentColor(true, ItemSelectionStyle.Accent)) else it.background(OneConfigTheme.accent) },
            )
        }
    }
}

@Composable
private fun partyDetail(party: Party): String {
    // Picks the first speaking member in partyCells order and shows "<name> talking". With nobody
    // speaking it shows the member count against 8, so a three-member party reads "3 of 8".
    val talking = partyCells(party).firstOrNull { it.speaking }?.name
    return if (talking != null) "$talking talking" else "${party.members.size} of 8"
}

@Composable
private fun PartyChip(
    window: SocialWindowState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
) {
    // Collected as state, so the chip recomposes when the party starts or ends; null means there
    // is no party.
    val party = PartyRepository.party.collectAsState().value
    // Whether the launch-destination popup is open; this state is local to the chip.
    val picking = remember { mutableStateOf(false) }
    // The party's chat is the thread flagged party whose id equals the party's chatGroupId. Only
    // that thread's unread flag drives the chip's dot.
    val thread = snapshot.threads.firstOrNull {
        it.party && party?.chatGroupId == it.id
    }

    Box(modifier) {
        val chipTitle = if (party == null) "Start a party" else "Party"
        // No detail line while there is no party.
        val chipDetail = party?.let { partyDetail(it) }
        // The chip is selected while the window shows the Party view.
        PinnedChip(
            title = chipTitle,
            detail = chipDetail,
            modifier = Modifier.fillMaxWidth(),
            selected = window.view == WindowView.Party,
            unread = thread?.unread == true,
            onClick = remember(party, window) {
                {
                    // The lambda is remembered with party as a key, so the null check reads the
                    // current party after a party starts or ends.
                    when {
                        // Without a party, the chip opens the destination picker.
                        party == null -> picking.value = true

                        else -> window.showParty()
                    }
                }
            },
            face = { if (party == null) Icon(GSIcons.ROCKET, tint = GS.accentText) },
        )
        // The popup and its Escape handler exist only while picking is true. Each dismissal path
        // sets it back to false, which removes both on the next composition.
        if (picking.value) {
            EscapeCloses(remember { { picking.value = false } })
            // focusable = true lets the popup take key input while it is open.
            Popup(
                // Below the chip, aligned to its start.
                popupPositionProvider = rememberAnchoredPosition(Placement.BelowStart, gap = 2.dp),
                onDismissRequest = remember { { picking.value = false } },
                properties = PopupProperties(focusable = true),
            ) {
                // Shown as a standalone picker that is not in progress. The two callbacks start a
                // launch to the lobby or to the menu through PartyServers.
                LaunchDestination(
                    standalone = true,
                    inProgress = false,
                    onLobby = { PartyServers.launchToLobby() },
                    onMenu = { PartyServers.launchToMenu() },
                )
            }
        }
    }
}

/**
 * Chip for the current world.
 */
@Composable
private fun WorldChip(
    window: SocialWindowState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
) {
    val hosting = snapshot.hosting
    // Shown while hosting, or in singleplayer even when the world is not hosted.
    if (hosting == null && !SocialHosting.singleplayer) return
    // The detail reads Hosting when a hosting value exists, otherwise On LAN when the window's
    // lanOpen flag is set, otherwise Private. A singleplayer world that is not hosted but is open
    // to LAN therefore reads "On LAN". No unread flag is passed, so this chip never shows a dot.
    PinnedChip(
        title = "World",
        detail = if (hosting != null) "Hosting" else if (window.lanOpen) "On LAN" else "Private",
        modifier = modifier,
        selected = window.view == WindowView.World,
        onClick = remember(window) { { window.showWorld() } },
        face = { Icon(GSIcons.BROADCAST) },
    )
}

/**
 * Segmented tab row of the left pane. Each tab carries a badge with its count of incoming
 * requests, unread special threads or unread chats, when that count is above zero.
 */
@Composable
internal fun Tabs(
    list: SocialListState,
    snapshot: SocialSnapshot,
    tab: LeftTab,
    modifier: Modifier,
    onSelect: (LeftTab) -> Unit,
) {
    // Entries keep LeftTab's declaration order, with Special dropped when there is no special
    // target.
    val tabs = LeftTab.entries
        // The Special tab is only offered when the snapshot has a special target.
        .filter { it != LeftTab.Special || snapshot.specialTarget }
        .map { t ->
            val count = when (t) {
                // Only incoming requests are counted; outgoing ones add nothing to the badge.
                LeftTab.Friends -> snapshot.requests.count { it.incoming }
                // Counts threads that are both special and unread.
                LeftTab.Special -> snapshot.threads.count { it.special && it.unread }
                // The Chats count comes from the list state's own unread calculation over the
                // snapshot.
                LeftTab.Chats -> list.unread(snapshot)
                // Groups never shows a badge.
                LeftTab.Groups -> 0
            }
            // A count of zero gives no badge, and a count of 3 gives the badge "3".
            TabItem(t, t.label, badge = if (count > 0) "$count" else null)
        }
    // selected is the resolved tab from LeftPane. A stored Special pick with no special target
    // therefore highlights Chats, which is the body actually shown.
    TabRow(
        tabs = tabs,
        selected = tab,
        onSelect = onSelect,
        style = TabStyle.Segmented,
        size = ControlSize.Large,
        stretch = true,
        modifier = modifier.fillMaxWidth(),
    )
}

/** Primary "Add friend" button that opens the add-friend dialog. */
@Composable
internal fun AddFriendButton(state: SocialPageState, modifier: Modifier = Modifier) {
    // Clicking only sets state.dialog to AddFriend; the button does nothing else.
    TextButton(
        label = "Add friend",
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        onClick = { state.dialog = SocialDialog.AddFriend },
        modifier = modifier,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
        iconTintWithLabelColor = true,
    )
}

/** Matching chats and friends, or an empty state when nothing matches. */
@Composable
internal fun SearchResults(
    state: SocialPageState,
    list: SocialListState,
    snapshot: SocialSnapshot,
    filtered: Boolean,
    modifier: Modifier,
) {
    // Thread matches come from the list state, given the snapshot, the active chat link's id (or
    // null when no link is active) and the filtered flag.
    val threads = list.matching(snapshot, SocialChatLink.active?.id, filtered)
    // Friends are taken with the All filter, so the search covers every visible friend rather than
    // a filtered subset.
    val friends = visibleFriends(state, snapshot, FriendFilter.All)
    // The empty state appears only when both lists are empty. If just one list is empty, its
    // section simply has no header.
    if (threads.isEmpty() && friends.isEmpty()) {
        EmptyState("No friends or chats match that", modifier = modifier)
        return
    }
    // Used to highlight the open chat among the matched threads.
    val activeId = SocialChatLink.active?.id
    ScrollFade(modifier, 2.dp) {
        searchResultsContent(threads, friends, activeId, state, snapshot)
    }
}

/**
 * At zero, the New group button sits directly on the thread list with no gap and no side inset.
 */
private val Inset_7 = 0.dp

/** A New group action above the scrollable thread list. */
@Composable
private fun GroupsBody(state: SocialPageState, list: SocialListState, snapshot: SocialSnapshot, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Inset_7), horizontalAlignment = Alignment.Start) {
        // The click lambda is remembered per page state and only sets the NewGroup dialog.
        TextButton("New group", "plus", onClick = remember(state) { { state.dialog = SocialDialog.NewGroup } }, modifier = Modifier.padding(horizontal = Inset_7).fillMaxWidth(), style = ControlStyle.Secondary, size = ControlSize.Large, enabled = true)
        // The thread list takes all the height below the button by weight.
        ThreadList(state, list, snapshot, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

/** Friend requests, friends and blocked players in a scrolling list, or the empty message when there are none at all. */
@Composable
private fun FriendsBody(window: SocialWindowState, state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val requests = requestItems(snapshot, state.source)
    // The empty message appears only when friends, requests and blocked are all empty; a single
    // entry in any of them shows the list instead.
    if (snapshot.friends.isEmpty() && requests.isEmpty() && snapshot.blocked.isEmpty()) {
        NoFriendsMessage(state, modifier)
        return
    }
    // Paging is set up over the incoming, outgoing and friends lists; blocked is not part of it.
    ScrollFade(modifier, 0.dp, paging = state.paging(snapshot, true, SocialList.Incoming, SocialList.Outgoing, SocialList.Friends)) {
        val incoming = requests.any { it.kind == RequestKind.Incoming }
        // Any request that is not Incoming counts as requested, so outgoing requests fall under
        // the requested label.
        val requested = requests.any { it.kind != RequestKind.Incoming }
        // Running offsets into one combined list ordered as requests, then friends, then blocked.
        // With 2 requests, 5 friends and 1 blocked, friendsStart is 2, blockedStart is 7 and
        // blockedEnd is 8.
        val friendsStart = requests.size
        val blockedStart = friendsStart + snapshot.friends.size
        val blockedEnd = blockedStart + snapshot.blocked.size

        // key gives each label a stable identity, so it keeps its own state when rows around it
        // appear or disappear.
        if (incoming) key("request-section") { FriendListSectionLabel(tr("gamesocial.requests.incoming"), extraEnd = 2) }
        if (requested) key("requested-section") { FriendListSectionLabel(tr("gamesocial.requests.requested"), gap = 8) }
        // Each row is keyed "in-" or "req-" plus the person's id. An incoming and an outgoing
        // entry for one person stay distinct, and rows keep their state when the list reorders.
        requests.forEach { r ->
            key("${if (r.kind == RequestKind.Incoming) "in" else "req"}-${r.person.id}") {
                // Accept exists only for incoming requests. Decline rejects an incoming request
                // and unsends an outgoing one.
                RequestRow(r.person, r.kind, onNote = { state.dialog = SocialDialog.NoteEdit(r.person) }, onAccept = if (r.kind == RequestKind.Incoming) ({ friendsViewModel.accept(r.person.id) }) else null, onMenu = { anchor -> state.openMenu(anchor, FriendMenuTarget.RequestRow(r.person, lobbySheetBottomY())) }, onDecline = { if (r.kind == RequestKind.Incoming) friendsViewModel.decline(r.person.id) else friendsViewModel.unsend(r.person.id) })
            }
        }
        // Friends start at friendsStart in the combined list. Unlike blocked rows, they also offer
        // a join action.
        friendRows(this, snapshot.friends, friendsStart, snapshot.friends.size,
            onClick = state.onUserClick,
            onUserMenu = { user, anchor -> state.openMenu(anchor, FriendMenuTarget.FriendRow(user, lobbySheetBottomY())) },
            note = { user -> Note(user.id) },
            join = { user -> tr("gamesocial.join") to ({ joinFriend(user) }) },
            onMenu = { anchor, user -> state.openMenu(anchor, FriendMenuTarget.FriendRow(user, lobbySheetBottomY())) },
            onNoteClick = { user -> state.dialog = SocialDialog.NoteEdit(user) },
        )

        // blockedStart is below blockedEnd only when at least one player is blocked, so the label
        // appears only then.
        if (blockedStart < blockedEnd) key("blocked-section") { FriendListSectionLabel(tr("gamesocial.blocked"), gap = 8) }
        // Blocked rows have no join action, and their menus open as BlockedRow targets instead of
        // FriendRow.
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
    // Both copies are written with the same text, so the list state and the page state never
    // disagree about the search.
    list.query = value
    query = value
}

/** Choosing a tab remembers it and applies its thread filter, if it has one. */
private fun selectTab(chosen: MutableState<LeftTab>, list: SocialListState, entry: LeftTab) {
    // The raw pick is stored even for Special; LeftPane checks it against the snapshot on each
    // composition.
    chosen.value = entry
    // A tab with no filter leaves list.chosen unchanged, so the previous thread filter stays in
    // effect.
    entry.filter?.let { list.chosen = it }
}

/** The party chip toggles the picker while there is no party, otherwise it opens the party. */
private fun SocialWindowState.onPartyChipClick(current: Party?, picking: MutableState<Boolean>) {
    // With no party this flips picking, so a second click closes the picker again.
    if (current == null) picking.value = !picking.value else showParty()
}

/** Facepile of a party's members, or a generic users icon when there is no party. */
@Composable
private fun partyChipMembers(party: Party?) {
    // With no party, a 16dp muted users icon is shown. Otherwise the members' players appear as a
    // ChipFace-sized grid avatar with a transparent ring.
    if (party == null) {
        ThemedIcon("assets/polyplus/mainmenu/users-01.svg", OneConfigTheme.current.mutedText, 16.dp)
    } else {
        SocialGroupAvatar(
            party.members.map(PartyMember::player),
            size = ChipFace,
            ringColor = Color.Transparent,
            grid = true,
        )
    }
}

/** Invite picker for the party. */
@Composable
private fun partyChipInvite(party: Party) = InvitePicker(party)

@Composable
private fun ColumnScope.searchResultsContent(
    threads: List<SocialThread>,
    friends: List<SocialPerson>,
    activeId: Int?,
    state: SocialPageState,
    snapshot: SocialSnapshot,
) {
    // Each section header appears only when that section has rows.
    if (threads.isNotEmpty()) SectionHeader("Chats", Modifier.padding(start = Inset, top = 6.dp))

    // The menu and open callbacks are remembered per thread, so rows do not receive new lambdas on
    // each recomposition. The menu items are only built when the menu lambda is called.
    threads.forEach { t ->
        val menu = remember(state, snapshot, t) {
            { threadMenuItems(state, snapshot, t) }
        }
        val open = remember(state, t) {
            { state.source.open(t) }
        }
        // A row is marked active when its id equals the active chat link's id.
        ThreadRow(thread = t, active = activeId == t.id, menu = menu, onClick = open)
    }

    if (friends.isNotEmpty()) SectionHeader("Friends", Modifier.padding(start = Inset, top = 6.dp))
    // Each friend is shown as a RosterRow built from the page state.
    friends.forEach { RosterRow(state, it) }
}

// Scrollable friends-page content: add-friend row with optional blocked button,
// pending requests, then the friend roster.
@Composable
private fun ColumnScope.FriendsBodyContent(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    requests: List<InboxItem>,
) {
    // Add friend takes all spare width, leaving the Blocked button at its natural size beside it.
    Row(Modifier.fillMaxWidth().padding(horizontal = Inset), horizontalArrangement = Arrangement.spacedBy(Inset), verticalAlignment = Alignment.Top) {
        AddFriendButton(state, Modifier.weight(1f))
        // The Blocked button appears only when someone is blocked; clicking it switches the window
        // to the blocked view.
        if (snapshot.blocked.isNotEmpty()) {
            TextButton("Blocked ${snapshot.countLabel(snapshot.blocked.size, SocialList.Blocked)}", window::showBlocked, Modifier, size = ControlSize.Large)
        }
    }

    if (requests.isNotEmpty()) {
        // The header's count label is built from the request total together with the incoming and
        // outgoing lists.
        SectionHeader("Requests ${snapshot.countLabel(requests.size, SocialList.Incoming, SocialList.Outgoing)}", Modifier.padding(start = Inset, top = 12.dp, bottom = 6.dp))
        // Each request line is inset by Inset on both sides and pinned to the top start of its
        // Box.
        requests.forEach { Box(Modifier.padding(horizontal = Inset), Alignment.TopStart) { InboxLine(it) } }
    }

    val filter = FriendFilter.All

    // The roster is grouped by RosterSections over every friend that visibleFriends returns for
    // the All filter.
    RosterSections(state, visibleFriends(state, snapshot, filter))
}
