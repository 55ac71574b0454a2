/*
 * Builds the Compose pieces of the social lobby: a fading scroll column that can drive paged
 * loading, avatars for people and threads, and builders that turn the social snapshot and party
 * state into inbox cards and menu actions. For paging, ScrollFade draws the content, and
 * PageOnScroll watches the scroll position and calls the ListPaging load callback. FillWhenEmpty
 * does the same for content that cannot scroll, and listPaging merges several lists into one
 * ListPaging. The inbox builders map snapshot data and the LeaderFollow, PlayTogether and
 * HostJoinRequests objects into InboxItem records whose callbacks lead back into SocialSource or
 * those objects. The menu builders choose actions by relationship, and the remove and block
 * actions go through ConfirmPrompt before running.
 */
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
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.fadingEdges
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ConfirmPrompt
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.panelSurface
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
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
import java.util.Locale

/**
 * Scale of each head in a two-person group face, so at 40.dp each head is 27.2.dp and the two
 * overlap corner to corner.
 */
private const val GROUP_FACE_SCALE = 0.68f
/**
 * Height in dp of the fade drawn at the scroll column's top and bottom edges.
 */
private const val FADE_HEIGHT = 32
/**
 * Distance from the bottom of the scroll range at which PageOnScroll asks for the next page.
 */
private val NEAR_END = 160.dp

/**
 * Without maxHeight the column fills all available space, and with it the column grows up to that
 * cap and then scrolls. The default ink follows the current look, using panelSurface when the
 * surface is None and the page background otherwise, so the fade blends into what is drawn behind
 * it.
 */
@Composable
fun ScrollFade(
    modifier: Modifier,
    spacing: Dp = 6.dp,
    maxHeight: Dp = Dp.Unspecified,
    ink: Color = if (LocalSocialLook.current.surface == SocialSurface.None) panelSurface else OneConfigTheme.current.pageBackground,
    /** Paged list to feed as the user scrolls, or `null` for content that always fits. */
    paging: ListPaging? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scroll = rememberScrollState()
    val bounds = if (maxHeight == Dp.Unspecified) modifier.fillMaxSize() else modifier.heightIn(max = maxHeight)
    Column(
        modifier = bounds.fadingEdges(scroll, ink, FADE_HEIGHT.dp).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // The loading row is placed after the content inside the scrolling column, so it appears
        // at the end of the list while a page is fetched.
        content()
        if (paging?.loading == true) PageLoadingRow()
    }
    // PageOnScroll sits outside the Column because it draws nothing and only runs effects.
    if (paging != null) PageOnScroll(scroll, paging)
}


/** Requests the next page when the scroll nears the end, or when short content asks to be filled. */
@Composable
private fun PageOnScroll(scroll: ScrollState, paging: ListPaging) {
    // The threshold is in pixels, so it depends on density: at density 2, 160.dp becomes 320 px.
    val reach = with(LocalDensity.current) { NEAR_END.toPx() }
    // Keeps the newest paging object, and with it the newest load lambda, readable inside the
    // effect without restarting it for every new ListPaging instance.
    val paging by rememberUpdatedState(paging)
    /** Scrolling fires rapidly, so only act when the position actually changes. */
    val at = remember(scroll, reach) {
        // Wrapping the reach in derivedStateOf means readers recompose only when it changes, not
        // on every scroll pixel.
        derivedStateOf {
            val max = scroll.maxValue
            when {
                // maxValue is Int.MAX_VALUE before layout has measured the content, so the reach
                // counts as Away and nothing loads early.
                max == Int.MAX_VALUE -> ScrollReach.Away
                max == 0 -> ScrollReach.Short
                // With maxValue 2000 and value 1700 the remaining gap is 300 px, which is within a
                // 320 px reach, so the reach is End.
                max - scroll.value <= reach -> ScrollReach.End
                else -> ScrollReach.Away
            }
        }
    }
    // The effect restarts when the reach or any paging flag changes. After a page arrives, the
    // change in loaded fires it again, so it keeps loading while the view stays near the end and
    // more pages exist.
    LaunchedEffect(at.value, paging.more, paging.loading, paging.loaded, paging.fill) {
        val reachedEnd = when (at.value) {
            ScrollReach.End -> true
            // Content that fits without scrolling asks for more pages only when the caller
            // requested fill.
            ScrollReach.Short -> paging.fill
            ScrollReach.Away -> false
        }
        // load runs only when paging reports ready, so a restart while a fetch is running does not
        // start a second one.
        if (reachedEnd && paging.ready) paging.load()
    }
}

/**
 * Fills content that cannot scroll, which is where scrolling alone never gets a word in.
 */
@Composable
fun FillWhenEmpty(paging: ListPaging?) {
    // A null paging returns before any effect is set up.
    if (paging == null) return
    val paging by rememberUpdatedState(paging)
    // Keyed on the paging flags, so each loaded page re-runs the check until fill or ready turns
    // false.
    LaunchedEffect(paging.more, paging.loading, paging.loaded, paging.fill) {
        if (paging.fill && paging.ready) paging.load()
    }
}

/**
 * The footer shown while a page is being fetched.
 */
@Composable
fun PageLoadingRow() {
    // The fixed 32.dp height keeps the footer the same size whatever the label measures.
    Box(Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.Center) {
        Label("Loading more...", 12.sp, color = mutedText)
    }
}

/** Pages opened independently but presented as one list, e.g. the inbox. */
fun listPaging(source: SocialSource, snapshot: SocialSnapshot, fill: Boolean, vararg lists: SocialList): ListPaging {
    // Only the first list, in argument order, that still has pages is loaded on request. With
    // lists (A, B) both having more, A is loaded until it is exhausted and then B.
    val next = lists.firstOrNull { it in snapshot.paging.more }
    // more holds if any list has pages left, loading if any list is fetching, and loaded is the
    // summed count over all the lists.
    return ListPaging(
        more = next != null,
        loading = lists.any { it in snapshot.paging.loading },
        loaded = lists.sumOf { snapshot.loaded(it) },
        fill = fill,
    ) { next?.let(source::loadMore) }
}

@Composable
fun SectionHeading(text: String, modifier: Modifier = Modifier) {
    // Locale.ROOT makes the uppercasing independent of the user's locale, so for example an "i"
    // does not become a dotted capital under Turkish rules.
    Label(text.uppercase(Locale.ROOT), 11.sp, modifier, mutedText, FontWeight.Medium)
}

@Composable
fun PersonHead(person: SocialPerson, size: Dp, modifier: Modifier = Modifier) {
    // The status dot is a quarter of the head size: at 40.dp it is 10.dp, and the inset of about
    // 3.3.dp pushes it past the bottom-right corner.
    val dot = size / 4f
    // A pending invite is marked only under the narrowLists look.
    val invited = person.pendingInvite && LocalSocialLook.current.narrowLists
    Box(modifier.size(size)) {
        PlayerHead(person.seed, size, Modifier, headShape(size))
        if (person.online || invited) {
            val inset = dot / 3f
            // The accent colour marks a pending invite and the success colour marks online. When
            // both hold, the invite colour wins.
            val colour = if (invited) OneConfigTheme.accent else socialSuccessColor
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .offset(inset, inset)
                    .size(dot)
                    .clip(OneConfigTheme.current.circleShape)
                    .background(colour)
                    .border(2.dp, OneConfigTheme.current.componentBackground, OneConfigTheme.current.circleShape),
            )
        }
    }
}

@Composable
fun ThreadFace(thread: SocialThread, size: Dp) {
    // The grid avatar is used only for group threads with more than one other person when the look
    // asks for a grid. The user's own id is appended so they appear in it too.
    if (thread.group && thread.people.size > 1 && LocalSocialLook.current.groupFace == SocialGroupFace.Grid) {
        SocialGroupAvatar(thread.people.map(SocialPerson::id) + ChatIdentity.selfId(), size, Modifier, Color.Transparent, true)
        return
    }
    val people = thread.people.take(2)
    val first = people.firstOrNull()
    val second = people.getOrNull(1)
    when {
        /** No participant, so draw an empty box. */
        first == null -> Box(Modifier.size(size).clip(ppShape(size / 5f)).background(OneConfigTheme.current.componentBackground))
        // A direct thread shows the person with their status dot, while a group with a single
        // other person shows a bare head without a dot.
        !thread.group -> PersonHead(first, size)
        second == null -> PlayerHead(first.seed, size, Modifier, headShape(size))
        else -> Box(Modifier.size(size)) {
            // The first head stays top-left and the second is aligned bottom-end, so the two
            // scaled heads overlap diagonally.
            PlayerHead(first.seed, size * GROUP_FACE_SCALE, Modifier, headShape(size * GROUP_FACE_SCALE))
            PlayerHead(second.seed, size * GROUP_FACE_SCALE, Modifier.align(Alignment.BottomEnd), headShape(size * GROUP_FACE_SCALE))
        }
    }
}

/**
 * Invite cards always come before friend-request cards.
 */
fun inboxItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> = inviteItems(snapshot, source) + requestItems(snapshot, source)

/**
 * Each card key is prefixed by its kind, such as "party-" or "world-", so ids from different
 * sources do not clash. A world the user already accepted switches to re-join wording and drops
 * the host and build detail line.
 */
fun inviteItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> = snapshot.partyInvites.map { party ->
    InboxItem(
        "party-${party.invite.id}", "Party invites",
        party.host, party.host.name, "Party, ${PartyCardText.partySize(party.invite.partySize)}", "Join party",
        { PartyRepository.accept(party.invite) },
        "Decline", { PartyRepository.decline(party.invite) },
    )
} + snapshot.worlds.map { world ->
    InboxItem(
        "world-${world.id}", "Hosted worlds",
        world.host, world.name ?: "${world.host.name}'s world",
        if (world.accepted) "You joined this world" else "Invited by ${world.host.name}",
        if (world.accepted) "Re-join world" else "Join world", { source.join(world) },
        "Decline", { source.decline(world) },
        if (world.accepted) "You joined this world" else listOfNotNull(world.host.name, world.build).joinToString(" · "),
    )
}

/**
 * Sorting descending on a Boolean puts incoming requests first. The sort is stable, so each group
 * keeps the snapshot's order. Outgoing requests get no accept label, and their dismiss becomes
 * "Cancel request".
 */
fun requestItems(snapshot: SocialSnapshot, source: SocialSource): List<InboxItem> = snapshot.requests
    /** Incoming requests first. */
    .sortedByDescending(SocialRequest::incoming)
    .map { request ->
        InboxItem(
            "request-${request.id}", "Friend requests",
            request.person, request.person.name,
            if (request.incoming) "Wants to be friends" else "Request sent",
            if (request.incoming) "Accept" else null, { source.accept(request) },
            if (request.incoming) "Decline" else "Cancel request", { source.dismiss(request) },
            more = { listOf(blockMenuItem(source, request.person)) },
        )
    }

/**
 * Card for the party leader moving to another server.
 */
private fun leaderMovedItem(): InboxItem? {
    // Returns null when the leader has no move card.
    val card = LeaderFollow.card ?: return null
    val leader = SocialPerson(card.leader, card.name, card.leader.seedOf(), true, true)
    // An INCOMPATIBLE server check removes the join button and shows what is needed instead. While
    // the check runs, the button reads "Checking..." but keeps the same join callback.
    val blocked = card.check == ServerCheck.Result.INCOMPATIBLE
    return InboxItem(
        "leader-${card.key}",
        "Party",
        leader,
        card.address,
        if (blocked) PartyCardText.needs(card.needs) else "${card.name} is playing here",
        if (blocked) null else if (card.checking) "Checking..." else "Join",
        LeaderFollow::requestJoin,
        "Dismiss",
        LeaderFollow::dismiss,
    )
}

/** A world the leader is hosting, shown as its own card. */
private fun leaderHostedItem(): InboxItem? {
    val hosted = LeaderFollow.hosted
    // No card is shown when the hosted world is where the user already is, or when the user
    // dismissed it.
    if (hosted == null || hosted.here || hosted.dismissed) return null
    val leader = SocialPerson(hosted.leader, hosted.name, hosted.leader.seedOf(), true, true)
    return InboxItem(
        "hosted-${hosted.sessionId}",
        "Party",
        leader,
        PartyCardText.world(hosted.name),
        "${hosted.name} is hosting a world",
        hosted.status ?: "Join",
        LeaderFollow::joinHosted,
        "Dismiss",
        LeaderFollow::dismissHosted,
    )
}

/** A Play together the leader already started, offered to join late. */
private fun playTogetherItem(): InboxItem? {
    // Only a Play together led by someone else is offered, because the leader's own session yields
    // null.
    val play = PlayTogether.active?.takeIf { !it.leading } ?: return null
    return InboxItem(
        "play-${play.id}",
        "Party",
        SocialPerson(play.leader, play.leaderName, play.leader.seedOf(), true, true),
        destinationLabel(play.destination.kind, play.destination.name),
        "${play.leaderName} started Play together",
        if (PlayTogether.canJoinLate(play)) "Join" else null,
        PlayTogether::joinLate,
        "Not now",
        PlayTogether::cancel,
    )
}

/**
 * Party cards: join requests for the world you host, then the leader's moves and Play together.
 */
fun partyMoveItems(): List<InboxItem> {
    /** The place the party is already handling, so the leader's move to it adds nothing. */
    val handled = PlayTogether.active?.destination?.address
    // Host join requests come first, then the leader-moved, leader-hosted and Play together cards.
    // The leader-moved card is dropped when its address matches the active Play together
    // destination.
    return hostJoinItems() + listOfNotNull(leaderMovedItem()?.takeIf { LeaderFollow.card?.address != handled }, leaderHostedItem(), playTogetherItem())
}

/** People in line for the world you host. */
private fun hostJoinItems(): List<InboxItem> = HostJoinRequests.pending.map { request ->
    InboxItem(
        "join-${request.id}",
        "Party",
        SocialPerson(request.player, request.name, request.player.seedOf(), true, true),
        request.name,
        "Wants to join your world",
        if (request.answering) null else "Allow",
        { HostJoinRequests.allow(request.id) },
        "Deny",
        { HostJoinRequests.deny(request.id) },
    )
}

/**
 * Accept is listed only when the item has an accept label, dismiss is always listed, and any extra
 * actions from more are appended at the end.
 */
fun InboxItem.menuItems(): List<MenuAction> = listOfNotNull(
    acceptLabel?.let { MenuAction(it, onClick = accept) },
    MenuAction(dismissLabel, onClick = dismiss),
) + more()

/**
 * The block action only opens a confirmation, and onBlock runs through ConfirmPrompt when the user
 * confirms.
 */
fun blockMenuItem(name: String, onBlock: () -> Unit) = MenuAction("Block", destructive = true) {
    ConfirmPrompt.ask(
        "Block $name?",
        "You won't see their messages or requests. You can unblock them later.",
        "Block",
        "assets/polyplus/mainmenu/x-close.svg",
        onBlock,
    )
}

/** Blocks [person] once confirmed, running [onBlocked] first. */
fun blockMenuItem(source: SocialSource, person: SocialPerson, onBlocked: () -> Unit = {}) =
    blockMenuItem(person.name) {
        // onBlocked runs before the block call, so callers can clear their selection before the
        // person's state changes.
        onBlocked()
        source.block(person)
    }

/** A blocked person's menu: unblocking them. */
fun blockedMenuItems(state: SocialPageState, person: SocialPerson) = listOf(
    MenuAction("Unblock", onClick = { state.source.unblock(person) }),
)

fun friendMenuItems(state: SocialPageState, person: SocialPerson) = listOf(
    MenuAction("Remove friend", onClick = {
        ConfirmPrompt.ask(
            "Remove ${person.name}?",
            "They will be removed from your friends list.",
            "Remove friend",
            "assets/polyplus/mainmenu/x-close.svg",
        ) {
            // Clearing the selection first closes the detail panel of the friend being removed.
            state.selected = null
            state.source.remove(person)
        }
    }),
    blockMenuItem(state.source, person) { state.selected = null },
)

/**
 * The action follows the pending request: none gives "Add friend", an incoming request gives
 * accept, and an outgoing request gives a disabled entry whose click does nothing.
 */
fun friendshipMenuItem(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson) = when (val request = snapshot.requestWith(person.id)) {
    null -> MenuAction("Add friend", "assets/polyplus/mainmenu/user-plus-01.svg") { state.source.addFriend(person) }
    else -> if (request.incoming) {
        MenuAction("Accept friend request", "assets/polyplus/mainmenu/user-plus-01.svg") { state.source.accept(request) }
    } else {
        MenuAction("Friend request sent", "assets/polyplus/mainmenu/user-plus-01.svg", enabled = false) { }
    }
}

/**
 * The blocked check comes first, so a blocked friend only sees Unblock. Friends get a party invite
 * only while online, and a world invite only while hosting.
 */
fun personMenuItems(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson): List<MenuAction> = when {
    snapshot.isBlocked(person.id) -> blockedMenuItems(state, person)
    snapshot.isFriend(person.id) -> listOfNotNull(
        partyInviteItem(person.id).takeIf { person.online },
        worldInviteItem(state, person),
    ) + friendMenuItems(state, person)
    else -> listOf(friendshipMenuItem(state, snapshot, person), blockMenuItem(state.source, person))
}

/**
 * By default, hosting is read from P2PSessionManager having a current session id. Callers can pass
 * their own value, as WorldAction does with the snapshot.
 */
fun worldInviteItem(state: SocialPageState, person: SocialPerson, hosting: Boolean = P2PSessionManager.currentSessionId != null): MenuAction? {
    if (!hosting) return null
    return MenuAction(
        label = if (person.worldInvited) "Invited to world" else "Invite to world",
        icon = "assets/polyplus/mainmenu/globe-01.svg",
        enabled = !person.worldInvited,
        onClick = { state.source.inviteToWorld(person) },
    )
}

/**
 * The row menu puts Message first, then the same invite and friend actions as the full person
 * menu.
 */
fun friendRowItems(state: SocialPageState, person: SocialPerson): List<MenuAction> = listOfNotNull(
    MenuAction("Message", "assets/polyplus/mainmenu/message-chat-circle.svg") { state.source.message(person) },
    partyInviteItem(person.id).takeIf { person.online },
    worldInviteItem(state, person),
) + friendMenuItems(state, person)

@Composable
fun FriendMenu(state: SocialPageState, person: SocialPerson) {
    // The close callback goes to MenuList, so choosing an action also dismisses the popup.
    AnchoredPopupButton(themedIcon("dots-vertical"), "More") { close ->
        LobbyUserTheme { MenuList(friendMenuItems(state, person), close) }
    }
}

@Composable
fun WorldAction(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson, modifier: Modifier = Modifier, filled: Boolean = false) {
    // No button is drawn when the snapshot shows the user is not hosting.
    val action = worldInviteItem(state, person, snapshot.hosting != null) ?: return
    TextButton(
        action.label,
        if (filled) null else action.icon?.let { themedIcon(it) },
        modifier.height(38.dp),
        if (filled) ButtonStyle.Primary else ButtonStyle.Secondary,
        action.enabled,
        action.onClick,
    )
}

@Composable
fun FriendDetailPanel(state: SocialPageState, snapshot: SocialSnapshot, person: SocialPerson, modifier: Modifier) {
    // Shared groups are the group threads in which this person is one of the participants.
    val groups = snapshot.allThreads.filter { thread -> thread.group && thread.people.any { it.id == person.id } }
    Column(modifier.socialSurface().padding(LocalSocialLook.current.paneEdge), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PersonHead(person, 64.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PanelTitle(person.name)
                // The status text uses the primary colour when the person is online and the muted
                // colour otherwise.
                Label(person.status, 14.sp, color = if (person.online) socialTextPrimary else mutedText)
            }
            FriendMenu(state, person)
            IconButton(themedIcon("close"), "Close", Modifier) { state.selected = null }
        }
        // The "Friends since" line appears only when the date is known.
        person.since?.let { Label("Friends since $it", 12.sp, color = mutedText) }
        TextButton(
            "Message", themedIcon("assets/polyplus/mainmenu/message-chat-circle.svg"),
            Modifier.fillMaxWidth().height(38.dp), ButtonStyle.Primary, true,
        ) { state.source.message(person) }
        WorldAction(state, snapshot, person, Modifier.fillMaxWidth())
        if (person.online) PartyInvitePrompt(person.id, Modifier.fillMaxWidth())
        if (groups.isNotEmpty()) SectionHeading("Shared groups")
        // weight(1f) gives the group list all remaining height. It is given no paging, because its
        // content is fully known.
        ScrollFade(Modifier.weight(1f).fillMaxWidth(), 6.dp) {
            groups.forEach { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ThreadFace(it, 24.dp)
                Label(it.title, 12.sp)
            } }
        }
    }
}

@Composable
fun NoFriendsMessage(state: SocialPageState, modifier: Modifier) {
    EmptyState("No friends yet", modifier.fillMaxSize(), "Add a friend by username to see when they are online.") {
        // The button opens the add-friend dialog by setting the page state's dialog.
        TextButton("Add friend", themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"), Modifier.height(38.dp), ButtonStyle.Primary, true) { state.dialog = SocialDialog.AddFriend }
    }
}
