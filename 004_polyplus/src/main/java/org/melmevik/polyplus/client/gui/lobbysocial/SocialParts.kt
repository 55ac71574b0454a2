package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.fadingEdges
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyUserTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.destinationLabel
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PlayTogether
import org.melmevik.polyplus.client.party.ServerCheck
import org.melmevik.polyplus.client.social.ChatIdentity

/** A scroller with faded edges that can also ask for the next page as it nears the end. */
@Composable
fun ScrollFade(
    modifier: Modifier,
    spacing: Dp = 6.dp,
    maxHeight: Dp = Dp.Unspecified,
    ink: Color =
        if (LocalSocialLook.current.surface == SocialSurface.None) panelSurface
        else OneConfigTheme.current.pageBackground,
    paging: ListPaging? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    // Without maxHeight the scroller fills its space, so a short list measures maxValue 0 and
    // counts as Short. With maxHeight it grows with its content up to that cap.
    val bounds = if (maxHeight == Dp.Unspecified) modifier.fillMaxSize() else modifier.heightIn(max = maxHeight)
    ScrollContainer(
        scrollState = scroll,
        modifier = bounds.fadingEdges(scroll, ink, FADE_HEIGHT.dp),
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
            content()
            // The loading row sits inside the scrolled column, so it adds to the scroll extent
            // while a page loads.
            if (paging?.loading == true) PageLoadingRow()
        }
    }
    // Paging is watched only when a paging hook is given, on the same scroll state the container
    // uses.
    if (paging != null) PageOnScroll(scroll, paging)
}

/** Watches the scroll and asks for the next page as the view nears the end. */
@Composable
private fun PageOnScroll(scroll: ScrollState, paging: ListPaging) {
    // NEAR_END is turned into pixels for the current density. At a density of 2, 160dp gives 320
    // px from the end.
    val reach = with(LocalDensity.current) { NEAR_END.toPx() }
    // The freshest callbacks, read from inside the keyed effect without restarting it.
    val current by rememberUpdatedState(paging)
    // maxValue is Int.MAX_VALUE until measured and 0 when there is nothing to scroll.
    val position by remember(scroll, reach) {
        // derivedStateOf turns each scroll pixel into one of three ScrollReach values, so the
        // effect below restarts only when that category changes. For example, with max 1000, value
        // 850 and a reach of 320 px, 150 ≤ 320 gives End.
        derivedStateOf {
            when (val max = scroll.maxValue) {
                Int.MAX_VALUE -> ScrollReach.Away // not measured yet: wait, don't guess
                0 -> ScrollReach.Short // laid out, nothing to scroll: shorter than the pane
                else -> if (max - scroll.value <= reach) ScrollReach.End else ScrollReach.Away
            }
        }
    }
    // Re-runs when the position or the paging state changes: loads at the end, or
    // when a list too short to scroll wants filling.
    LaunchedEffect(position, paging.more, paging.loading, paging.loaded, paging.fill) {
        // Reads the latest paging through current, because the captured paging may be stale. A
        // list too short to scroll asks for a page only while fill is set.
        if (position == ScrollReach.End || (position == ScrollReach.Short && current.fill)) {
            // Nothing is requested unless current.ready holds, so a restart of the effect alone
            // never loads.
            if (current.ready) current.load()
        }
    }
}

/**
 * Lists with nothing to scroll never reach the end; this loads the next page while the
 * list wants filling, and checks again after each load changes the paging state.
 */
@Composable
fun FillWhenEmpty(paging: ListPaging?) {
    if (paging == null) return
    val current by rememberUpdatedState(paging)
    // Keyed on the paging state, so every finished load re-checks.
    LaunchedEffect(paging.more, paging.loading, paging.loaded, paging.fill) {
        // Each load changes loading and then loaded, and those are the effect's keys. So the
        // effect runs again and keeps loading page after page while fill and ready both hold.
        if (current.fill && current.ready) current.load()
    }
}

@Composable
fun PageLoadingRow() {
    Box(Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.Center) {
        Text(
            "Loading more...",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** The paging hook for one or more of a tab's lists: more pages remain, or one is loading. */
fun listPaging(source: SocialSource, snapshot: SocialSnapshot, fill: Boolean, vararg lists: SocialList): ListPaging {
    // Only the first list in vararg order that still has pages is loaded, so several lists page
    // one after another, not at once.
    val next = lists.firstOrNull { it in snapshot.paging.more }
    return ListPaging(
        more = next != null,
        loading = lists.any { it in snapshot.paging.loading },
        loaded = lists.sumOf { snapshot.loaded(it) },
        fill = fill,
        load = { next?.let(source::loadMore) },
    )
}

/** A person's head with a corner dot: accent while invited, green while online. */
@Composable
fun PersonHead(person: SocialPerson, size: Dp, modifier: Modifier = Modifier) {
    // The dot is a quarter of the head and is pushed a third of its own size past the bottom-right
    // corner. A 64dp head gives a 16dp dot about 5.3dp outside the corner.
    val dot = size / 4
    val circle = OneConfigTheme.current.circleShape
    // Pending invites show their dot only in the narrow list look.
    val invited = person.pendingInvite && LocalSocialLook.current.narrowLists
    Box(modifier.size(size), contentAlignment = Alignment.TopStart) {
        PlayerHead(uuid = person.seed, size = size, shape = headShape(size))
        // When a person is both invited and online, the dot takes the accent colour, because
        // invited is checked first.
        if (person.online || invited) Box(
            Modifier.align(Alignment.BottomEnd).offset(dot / 3, dot / 3).size(dot).clip(circle)
                .background(if (invited) OneConfigTheme.accent else socialSuccessColor)
                .border(2.dp, OneConfigTheme.current.componentBackground, circle),
        )
    }
}

/**
 * A conversation's face: the [SocialGroupAvatar] grid when the look asks for it,
 * otherwise one head, or two overlapping heads for a group.
 */
@Composable
fun ThreadFace(thread: SocialThread, size: Dp) {
    // The grid is used only for groups with more than one other person. The own id is appended, so
    // the grid also shows the viewer.
    if (thread.group && thread.people.size > 1 && LocalSocialLook.current.groupFace == SocialGroupFace.Grid) {
        SocialGroupAvatar(thread.people.map { it.id } + ChatIdentity.selfId(), size, Modifier, Color.Transparent, true)
        return
    }
    val first = thread.people.firstOrNull()
    val second = thread.people.getOrNull(1)
    if (first == null) {
        // With no people there is a plain rounded square, corner radius size/5, for example about
        // 4.8dp at 24dp.
        Box(Modifier.size(size).clip(OneConfigTheme.shape(size / 5)).background(OneConfigTheme.current.componentBackground))
    } else if (!thread.group) {
        PersonHead(first, size)
    } else if (second == null) {
        // A group of one: its lone picture, no invented second face.
        PlayerHead(uuid = first.seed, size = size, shape = headShape(size))
    } else {
        // Each head is 0.68 of the box and they sit in opposite corners, so together they span
        // 1.36 box widths and overlap by 0.36. A 24dp face gives two heads of about 16.3dp.
        val part = size * GROUP_FACE_SCALE
        Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
            PlayerHead(uuid = first.seed, size = part, shape = headShape(part))
            PlayerHead(uuid = second.seed, size = part, modifier = Modifier.align(Alignment.BottomEnd), shape = headShape(part))
        }
    }
}

/**
 * Must stay above 0.5 for the two group heads to overlap. At 0.5 or below they only touch or leave
 * a gap.
 */
private const val GROUP_FACE_SCALE = 0.68f

/** Height of the scroll fade, in dp. */
private const val FADE_HEIGHT = 32

/** How close to the end a list starts loading its next page. */
private val NEAR_END = 160.dp

fun inboxItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> =
    inviteItems(snapshot, source) + requestItems(snapshot, source)

/** Received invitations, party and world. */
fun inviteItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> {
    // The keys are prefixed by kind, so a party invite and a world invite with the same id still
    // get distinct keys.
    val parties = snapshot.partyInvites.map { invite ->
        InboxItem(
            key = "party-${invite.invite.id}",
            group = "Party invites",
            person = invite.host,
            title = invite.host.name,
            detail = "Party, ${PartyCardText.partySize(invite.invite.partySize)}",
            acceptLabel = "Join party",
            accept = { PartyRepository.accept(invite.invite) },
            dismissLabel = "Decline",
            dismiss = { PartyRepository.decline(invite.invite) },
        )
    }
    // Accepted worlds stay listed and offer Re-join instead of being dropped.
    val worlds = snapshot.worlds.map { invite ->
        InboxItem(
            key = "world-${invite.id}",
            group = "Hosted worlds",
            person = invite.host,
            title = invite.name ?: "${invite.host.name}'s world",
            detail = if (invite.accepted) "You joined this world" else "Invited by ${invite.host.name}",
            acceptLabel = if (invite.accepted) "Re-join world" else "Join world",
            accept = { source.join(invite) },
            dismissLabel = "Decline",
            dismiss = { source.decline(invite) },
            status = if (invite.accepted) "You joined this world" else listOfNotNull(invite.host.name, invite.build).joinToString(" · "),
        )
    }
    // Party invites come before hosted worlds.
    return parties + worlds
}

/** Friend requests, incoming first, then the ones sent. */
fun requestItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> =
    snapshot.requests.sortedByDescending { it.incoming }.map { request ->
        InboxItem(
            key = "request-${request.id}",
            group = if (request.incoming) "Friend requests" else "Sent requests",
            person = request.person,
            title = request.person.name,
            detail = if (request.incoming) "Wants to be friends" else "Request sent",
            acceptLabel = if (request.incoming) "Accept" else null,
            accept = { source.accept(request) },
            dismissLabel = if (request.incoming) "Decline" else "Cancel request",
            dismiss = { source.dismiss(request) },
            more = { listOf(blockMenuItem(source, request.person)) },
        )
    }

private fun leaderMovedItem(): InboxItem? {
    val card = LeaderFollow.card ?: return null
    // The leader is built as online, so PersonHead draws the green dot for them.
    val leader = SocialPerson(card.leader, card.name, seedOf(card.leader), online = true, friend = true)
    // An INCOMPATIBLE check hides the accept action and shows what is needed in the detail
    // instead.
    val stale = card.check == ServerCheck.Result.INCOMPATIBLE
    return InboxItem(
        key = "leader-${card.key}",
        group = "Party",
        person = leader,
        title = card.address,
        detail = if (stale) PartyCardText.needs(card.needs) else "${card.name} is playing here",
        acceptLabel = if (stale) null else if (card.checking) "Checking..." else "Join",
        accept = { LeaderFollow.requestJoin() },
        dismissLabel = "Dismiss",
        dismiss = { LeaderFollow.dismiss() },
    )
}

/** The leader's hosted-world announcement, unless the player is already there or dismissed it. */
private fun leaderHostedItem(): InboxItem? {
    val hosted = LeaderFollow.hosted ?: return null
    // The announcement is hidden once the player is in that world or has dismissed it.
    if (hosted.here || hosted.dismissed) return null
    val leader = SocialPerson(hosted.leader, hosted.name, seedOf(hosted.leader), online = true, friend = true)
    return InboxItem(
        key = "hosted-${hosted.sessionId}",
        group = "Party",
        person = leader,
        title = PartyCardText.world(hosted.name),
        detail = "${hosted.name} is hosting a world",
        acceptLabel = hosted.status ?: "Join",
        accept = { LeaderFollow.joinHosted() },
        dismissLabel = "Dismiss",
        dismiss = { LeaderFollow.dismissHosted() },
    )
}

/** A Play together run started by someone else; Join shows only while joining late is possible. */
private fun playTogetherItem(): InboxItem? {
    val play = PlayTogether.active ?: return null
    // The player leading the run gets no item for it.
    if (play.leading) return null
    val leader = SocialPerson(play.leader, play.leaderName, seedOf(play.leader), online = true, friend = true)
    // When joining late is not possible, the accept label is null and Join is hidden. Not now
    // stays available.
    val wave = PlayTogether.canJoinLate(play)
    return InboxItem(
        key = "play-${play.id}",
        group = "Party",
        person = leader,
        title = destinationLabel(play.destination.kind, play.destination.name),
        detail = "${play.leaderName} started Play together",
        acceptLabel = if (wave) "Join" else null,
        accept = { PlayTogether.joinLate() },
        dismissLabel = "Not now",
        dismiss = PlayTogether::cancel,
    )
}

/** Party items for the inbox: host join requests, then the leader's move, hosted world and Play together. */
fun partyMoveItems(): List<InboxItem> {
    // This is null when no run is active. A card with an address is then never equal to it, so it
    // is kept.
    val play = PlayTogether.active?.destination?.address
    // A leader move to the address Play together is already heading for is left out.
    val moved = leaderMovedItem()?.takeIf { LeaderFollow.card?.address != play }
    // The order is host join requests, then the leader's move, then the hosted world, then Play
    // together. Absent items are skipped.
    return hostJoinItems() + listOfNotNull(moved, leaderHostedItem(), playTogetherItem())
}

/** Join requests waiting on the host's answer. */
private fun hostJoinItems(): List<InboxItem> = HostJoinRequests.pending.map { request ->
    val person = SocialPerson(request.player, request.name, seedOf(request.player), online = true, friend = true)
    // While a request is being answered, the accept label is null and Allow is hidden. Deny stays.
    InboxItem(
        key = "join-${request.id}",
        group = "Party",
        person = person,
        title = request.name,
        detail = "Wants to join your world",
        acceptLabel = if (request.answering) null else "Allow",
        accept = { HostJoinRequests.allow(request.id) },
        dismissLabel = "Deny",
        dismiss = { HostJoinRequests.deny(request.id) },
    )
}

/** The Inbox's right-click: its accept and dismiss choices, the person's menu folded in. */
fun InboxItem.menuItems(): List<MenuAction> = listOfNotNull(
    acceptLabel?.let { MenuAction(label = it, onClick = accept) },
    MenuAction(label = dismissLabel, onClick = dismiss),
) + more()

/** Block, behind a confirmation that names who and what it does. */
fun blockMenuItem(name: String, onBlock: () -> Unit): MenuAction = MenuAction(
    label = "Block",
    onClick = {
        Confirm.ask(
            title = "Block $name?",
            body = "You won't see their messages or requests. You can unblock them later.",
            confirmLabel = "Block",
            onConfirm = onBlock,
            icon = "close",
        )
    },
    danger = true,
    color = kitDangerColor,
)

fun blockMenuItem(source: SocialSource, person: SocialPerson, onBlocked: () -> Unit = {}): MenuAction =
    blockMenuItem(person.name) {
        // The caller's hook runs before the block is sent. For friendMenuItems this clears the
        // selection first.
        onBlocked()
        source.block(person)
    }

/** Friend-row and header menus: remove (confirmed) and block. */
fun friendMenuItems(state: SocialPageState, person: SocialPerson): List<MenuAction> = listOf(
    MenuAction(
        label = "Remove friend",
        onClick = {
            Confirm.ask(
                title = "Remove ${person.name}?",
                body = "They will be removed from your friends list.",
                confirmLabel = "Remove friend",
                onConfirm = {
                    state.selected = null
                    state.source.remove(person)
                },
                icon = "close",
            )
        },
    ),
    blockMenuItem(state.source, person) { state.selected = null },
)

/**
 * The relationship action for a person who isn't a friend: add a friend, accept their
 * request, or a disabled entry while our request waits.
 */
fun friendshipMenuItem(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson): MenuAction {
    // The three outcomes are: no request means Add friend, an incoming request means Accept, and
    // an outgoing one shows as a disabled entry.
    val request = snapshot.requestWith(person.id)
    return if (request == null) MenuAction(
        label = "Add friend",
        onClick = { state.source.addFriend(person) },
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
    )
    else if (request.incoming) MenuAction(
        label = "Accept friend request",
        onClick = { state.source.accept(request) },
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
    )
    else MenuAction(
        label = "Friend request sent",
        onClick = {},
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        enabled = false,
    )
}

/**
 * The menu for a person: the blocked menu when blocked, invites and friend actions for
 * friends, otherwise add friend and block.
 */
fun personMenuItems(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson): List<MenuAction> {
    // Being blocked wins over friendship, so a blocked friend gets only the blocked menu.
    if (snapshot.isBlocked(person.id)) return blockedMenuItems(state, person)
    return if (snapshot.isFriend(person.id)) {
        // A party invite is offered only to online friends. The world invite is null and dropped
        // when nothing is hosted.
        listOfNotNull(
            partyInviteItem(person.id).takeIf { person.online },
            worldInviteItem(state, person),
        ) + friendMenuItems(state, person)
    } else listOf(friendshipMenuItem(state, snapshot, person), blockMenuItem(state.source, person))
}

/**
 * "Invite to world" while this session hosts one; once sent it shows as invited and
 * is disabled. Without a hosted world there is no item.
 */
fun worldInviteItem(
    state: SocialPageState,
    person: SocialPerson,
    hosting: Boolean = P2PSessionManager.currentSessionId != null,
): MenuAction? = if (!hosting) null else MenuAction(
    label = if (person.worldInvited) "Invited to world" else "Invite to world",
    onClick = { state.source.inviteToWorld(person) },
    icon = "assets/polyplus/mainmenu/globe-01.svg",
    enabled = !person.worldInvited,
)

/** A friend's overflow menu: message, invites, then the friend actions. */
fun friendRowItems(state: SocialPageState, person: SocialPerson): List<MenuAction> =
    listOfNotNull(
        MenuAction(
            label = "Message",
            onClick = { state.source.message(person) },
            icon = "assets/polyplus/mainmenu/message-chat-circle.svg",
        ),
        partyInviteItem(person.id).takeIf { person.online },
        worldInviteItem(state, person),
    ) + friendMenuItems(state, person)

/** The friend detail panel's overflow menu. */
@Composable
fun FriendMenu(state: SocialPageState, person: SocialPerson) {
    AnchoredPopupButton(
        icon = "dots-vertical",
        contentDescription = "More",
    ) { close ->
        LobbyUserTheme { MenuList(friendMenuItems(state, person), close) }
    }
}

/** The detail card's world invite button; the filled form drops the icon. */
@Composable
fun WorldAction(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson, modifier: Modifier = Modifier, filled: Boolean = false) {
    // Hosting is taken from the snapshot here, not from P2PSessionManager as the default does.
    // Without a hosted world no button is drawn.
    val item = worldInviteItem(state, person, hosting = snapshot.hosting != null) ?: return
    // The filled form drops the icon and uses the primary style.
    val icon = item.icon.takeIf { !filled }
    val style = if (filled) ControlStyle.Primary else ControlStyle.Secondary
    if (icon != null) TextButton(
        label = item.label,
        icon = icon,
        onClick = item.onClick,
        modifier = modifier,
        style = style,
        size = ControlSize.Large,
        enabled = item.enabled,
    )
    else TextButton(
        label = item.label,
        onClick = item.onClick,
        modifier = modifier,
        style = style,
        size = ControlSize.Large,
        enabled = item.enabled,
    )
}

/** A friend's detail panel: header, actions and the groups you share with them. */
@Composable
fun FriendDetailPanel(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson, modifier: Modifier) {
    // Shared groups are the group threads whose people include this person.
    val shared = snapshot.allThreads.filter { it.group && it.people.any { memberPerson -> memberPerson.id == person.id } }
    Column(
        modifier.socialSurface().padding(LocalSocialLook.current.paneEdge),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PersonHead(person, 64.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PanelTitle(person.name)
                Text(
                    text = person.status,
                    color = if (person.online) socialTextPrimary else OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            FriendMenu(state, person)
            IconButton(
                icon = "close",
                contentDescription = "Close",
                onClick = { state.selected = null },
                modifier = Modifier.size(34.dp),
                tooltipPlacement = TooltipPlacement.BelowStart,
                tint = OneConfigTheme.current.textColor,
            )
        }
        // The "Friends since" line is shown only when a since value exists.
        person.since?.let { mine ->
            Text(
                "Friends since $mine",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        TextButton(
            label = "Message",
            icon = "assets/polyplus/mainmenu/message-chat-circle.svg",
            onClick = { state.source.message(person) },
            modifier = Modifier.fillMaxWidth(),
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
        WorldAction(state, snapshot, person, Modifier.fillMaxWidth())
        // The party invite prompt shows only while the friend is online.
        if (person.online) PartyInvitePrompt(person.id, Modifier.fillMaxWidth())
        // The header appears only when there are shared groups. The scroller below is still
        // composed and takes the remaining height.
        if (shared.isNotEmpty()) SectionHeader("Shared groups")
        // The shared groups scroll in the panel's remaining height.
        ScrollFade(Modifier.weight(1f).fillMaxWidth(), spacing = 6.dp) {
            shared.forEach { thread ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    ThreadFace(thread, 24.dp)
                    Text(
                        thread.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = OneConfigTheme.current.typography.small,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

@Composable
fun NoFriendsMessage(state: SocialPageState, modifier: Modifier) {
    EmptyState(
        title = "No friends yet",
        modifier = modifier.fillMaxSize(),
        description = "Add a friend by username to see when they are online.",
    ) {
        TextButton(
            label = "Add friend",
            icon = "assets/polyplus/mainmenu/user-plus-01.svg",
            onClick = { state.dialog = SocialDialog.AddFriend },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
