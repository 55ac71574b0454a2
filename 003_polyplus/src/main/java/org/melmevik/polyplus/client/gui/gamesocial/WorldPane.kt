/*
 * Renders the World pane of the social window. The header and the body are chosen by the same
 * test, made in the same order: hosting, then not singleplayer, then LAN. The body is one of four
 * things: an invite list while hosting, an empty state outside singleplayer, a LAN offer, or the
 * host setup wizard. The friend and group rows in the invite list share InviteRow, which lays out
 * an avatar, a title and a detail line, a trailing action and a context menu. The search query
 * lives only inside InviteFriends, so it resets whenever that composable leaves the composition.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TextField
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.HostFlowSteps
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.inviteableGroups
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.SectionHeading
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.lobbysocial.listPaging
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository

/**
 * Horizontal inset shared by the header row and the invite list column, so their edges line up.
 */
private val Edge = 24.dp
private val RowHeight = 52.dp
/**
 * Avatar size used by both person heads and group avatars, so the two kinds of rows match.
 */
private val RowHead = 38.dp

/**
 * The branches mirror the body `when` in WorldPane, and their order matters. A non-null hosting
 * wins even when SocialHosting.singleplayer is false, and the title falls back to the hosting
 * string if worldName is null. The last branch takes its title from the host flow, so the header
 * follows the wizard's step.
 */
private fun heading(hosting: String?, lan: Boolean, flow: HostFlowState): WorldHeading = when {
    hosting != null -> WorldHeading(
        SocialHosting.worldName ?: hosting,
        "Hosting · Invited friends can join"
    )

    !SocialHosting.singleplayer -> WorldHeading("World", "Not in a singleplayer world")

    lan -> WorldHeading(SocialHosting.worldName ?: "This world", "Open on LAN")

    else -> WorldHeading(flow.title, SocialHosting.worldName ?: "This world")
}

/**
 * The World pane: always shows the current world. A singleplayer world with no host yet runs
 * the group wizard; a hosted world flips to inviting.
 */
@Composable
fun WorldPane(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
    closable: Boolean = true
) {
    val hosting = snapshot.hosting
    val flow = window.hostFlow
    // The pane counts as LAN only while the flow is not already set for friends. Once LanStatus
    // sets forFriends, this turns false and the pane moves on to HostSetup, even though the LAN
    // flag itself stays set.
    val lan = window.lanOpen && !flow.forFriends
    // When the look asks for a back button, it replaces the close icon in the header. Both call
    // closeWorld, and at most one of the two is shown.
    val back = closable && LocalSocialLook.current.backButton
    val heading = heading(hosting, lan, flow)

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (back) BackButton(window::closeWorld)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle(heading.title)
                Label(heading.status, 12.sp, color = mutedText)
            }
            // Stop hosting is offered only while the snapshot reports a hosted world, in the same
            // case where the body shows the invite list.
            if (hosting != null) {
                TextButton("Stop hosting", Modifier.height(38.dp), onClick = SocialHosting::stop)
            }
            if (closable && !back) IconButton(themedIcon("close"), "Close world", Modifier, onClick = window::closeWorld)
        }
        PaneRule()

        val body = Modifier.fillMaxWidth().weight(1f)
        // Keep this order in step with heading(). If the two differ, the title will describe a
        // different state from the body below it.
        when {
            hosting != null -> InviteFriends(state, snapshot, body)
            !SocialHosting.singleplayer -> EmptyState("Nothing to host", body, "Open a singleplayer world to host it for friends.")
            lan -> LanStatus(flow, body)
            else -> HostSetup(window, body)
        }
    }
}

/** The world is open on the LAN; offer the way out to Friends-only. */
@Composable
private fun LanStatus(flow: HostFlowState, modifier: Modifier) =
    EmptyState("Open on your network", modifier, "Players on your network can join from Multiplayer. Host for friends to invite people anywhere.") {
        // Setting forFriends makes `lan` false on the next recomposition, which swaps this state
        // for the host setup wizard.
        TextButton("Host for friends", Modifier.height(38.dp), ButtonStyle.Primary) { flow.forFriends = true }
    }

/** The group wizard. Opens to whatever state the flow is in. */
@Composable
private fun HostSetup(window: SocialWindowState, modifier: Modifier) {
    // Both lists are collected as state, so the wizard recomposes whenever either repository emits
    // a new value.
    val friends by FriendsRepository.friends.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val flow = window.hostFlow

    // Retry the P2P login once when the setup opens.
    LaunchedEffect(Unit) { P2PSessionManager.retryLoginNow() }

    Box(modifier) {
        // The wizard gets the whole flow state, the window screen, the current friends and groups,
        // the local id, and two callbacks: one closes the world pane and one resets the flow.
        HostFlowSteps(
            flow,
            window.screen,
            friends,
            groups,
            ChatIdentity.selfId(),
            window::closeWorld,
            flow::reset
        )
    }
}

/** Hosted: pick who's invited, with online and offline friends grouped apart. */
@Composable
private fun InviteFriends(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val groups by GroupsRepository.groups.collectAsState()
    var query by remember { mutableStateOf("") }
    // The predicate ignores each group and only checks the query, so groups are shown in full or
    // not at all. With any non-blank query, such as "al", this list is empty.
    val groupTargets = inviteableGroups(groups).filter { query.isBlank() }
    // Matching is a case-insensitive substring test on the name, so a blank query keeps every
    // friend.
    val shown = snapshot.friends.filter { it.name.contains(query, ignoreCase = true) }
    // partition keeps the snapshot's order within both the online and the offline lists.
    val (online, offline) = shown.partition { it.online }

    Column(
        modifier.padding(start = Edge, top = 16.dp, end = Edge),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextField(query, { query = it }, Modifier.fillMaxWidth().height(38.dp), "Search friends", themedIcon("search"), 64, false)
        val listModifier = Modifier.fillMaxWidth().weight(1f)
        // Paging applies only to the unfiltered list. While a search is active, the shown list is
        // a filtered subset and gets no paging.
        val paging = if (query.isBlank()) listPaging(state.source, snapshot, true, SocialList.Friends) else null
        // The empty state appears only when there are neither friends nor groups to show. With a
        // blank query, that means nothing is inviteable at all.
        if (shown.isEmpty() && groupTargets.isEmpty()) {
            // A blank query is passed as noFriends. A blank query that shows nothing means there
            // are no friends yet; a non-blank one means the search matched nobody.
            NoInvitees(state, query.isBlank(), listModifier)
        } else {
            ScrollFade(listModifier, 2.dp, paging = paging) {
                // Sections run online, then groups, then offline. The counts in the headings are
                // taken from the filtered lists, not from all friends.
                PeopleSection("Online ${online.size}", online, state, snapshot)
                if (groupTargets.isNotEmpty()) {
                    SectionHeading("Groups", Modifier.padding(top = 10.dp, bottom = 6.dp))
                    groupTargets.forEach { GroupRow(it) }
                }
                PeopleSection("Offline ${offline.size}", offline, state, snapshot)
            }
        }
    }
}

/** The invite list's empty state: nothing matches the search, or add friends when there are none. */
@Composable
private fun NoInvitees(state: SocialPageState, noFriends: Boolean, modifier: Modifier) {
    // During a search, the empty state only reports no match; the add-friend button is offered
    // only in the no-friends case.
    if (!noFriends) {
        EmptyState("No friends match that", modifier)
        return
    }
    EmptyState("No friends to invite yet", modifier) {
        TextButton("Add friend", themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"), Modifier.height(38.dp), ButtonStyle.Primary, true) {
            // Setting the dialog on the shared page state opens the add-friend dialog wherever
            // that state is observed.
            state.dialog = SocialDialog.AddFriend
        }
    }
}

@Composable
private fun PeopleSection(title: String, people: List<SocialPerson>, state: SocialPageState, snapshot: SocialSnapshot) {
    // An empty section draws nothing, not even its heading, so a heading such as "Offline 0" never
    // shows.
    if (people.isEmpty()) return
    SectionHeading(title, Modifier.padding(top = 10.dp, bottom = 6.dp))
    people.forEach { person ->
        InviteRow(
            person.name,
            person.status,
            { PersonHead(person, RowHead) },
            { friendRowItems(state, person) }
        ) { WorldAction(state, snapshot, person, list = true) }
    }
}

/** A group you can invite as a whole. */
@Composable
private fun GroupRow(group: GroupSummary) {
    // The local user is left out of both the count and the avatar. For example, a group of four
    // members that includes you shows "3 members" and three faces.
    val self = ChatIdentity.selfId()
    val others = group.members.filterNot { it == self }
    // One MenuAction serves both the context menu and the button, so both invite the group the
    // same way and share one label.
    val act = MenuAction("Invite group") { SocialHosting.inviteGroup(group, self) }
    // A group with a null name is shown as "Group".
    InviteRow(
        group.name ?: "Group",
        "${others.size} members",
        { SocialGroupAvatar(others, RowHead, Modifier, Color.Transparent, true) },
        { listOf(act) }
    ) { TextButton(act.label, Modifier.height(38.dp), ButtonStyle.Primary, onClick = act.onClick) }
}

@Composable
private fun InviteRow(
    title: String,
    detail: String,
    face: @Composable () -> Unit,
    menu: () -> List<MenuAction>,
    action: @Composable () -> Unit
) {
    // The context menu is attached to the whole row, so it opens anywhere along the row's fixed
    // height.
    Row(
        Modifier.fillMaxWidth().height(RowHeight).contextMenu(menu),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        face()
        // The weighted text column takes up the free width, which pushes the action to the row's
        // end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Label(title, 14.sp, weight = FontWeight.Medium)
            Label(detail, 12.sp, color = mutedText)
        }
        action()
    }
}
