/*
 * Renders the World tab of the social window: a header row with a title, a status line and stop or
 * close controls, then a body chosen from the hosting, singleplayer and LAN state. heading and
 * WorldPane test those conditions in the same order, so the header text always matches the body
 * below it. While hosting, InviteFriends lists friends and inviteable groups, filtered by a search
 * query kept in local state, and draws every entry through InviteRow. Otherwise HostSetup triggers
 * a P2P login retry and hands control to HostFlowSteps, while LanStatus can switch the flow to
 * hosting for friends.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.HostFlowSteps
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.inviteableGroups
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.lobbysocial.listPaging
import org.melmevik.polyplus.client.gui.lobbysocial.localSocialLook
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository

/**
 * Edge is the horizontal padding shared by the header row and the invite list so their contents
 * line up; RowHeight fixes every invite row's height and RowHead is the avatar size for both
 * person heads and group avatars.
 */
private val Edge = 24.dp
private val RowHeight = 52.dp
private val RowHead = 38.dp

/**
 * The checks run in the same order as the body's when in WorldPane. For example, if hosting is
 * "abc" and worldName is null, the title is "abc"; if the world is singleplayer but not hosted or
 * on LAN, the host flow supplies the title and the world name becomes the status.
 */
private fun heading(hosting: String?, lan: Boolean, flow: HostFlowState): WorldHeading {
    val world = SocialHosting.worldName
    return when {
        hosting != null -> WorldHeading(world ?: hosting, "Hosting · Invited friends can join")
        !SocialHosting.singleplayer -> WorldHeading("World", "Not in a singleplayer world")
        lan -> WorldHeading(world ?: "This world", "Open on LAN")
        else -> WorldHeading(flow.title, world ?: "This world")
    }
}

/** The "World" tab: a heading row, then invites, LAN status or host setup. */
@Composable
fun WorldPane(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    modifier: Modifier,
    closable: Boolean = true,
) {
    val hosting = snapshot.hosting
    val flow = window.hostFlow
    // lan turns false as soon as flow.forFriends is set, so pressing "Host for friends" moves both
    // the heading and the body to host setup even while the world stays open on LAN.
    val lan = window.lanOpen && !flow.forFriends
    val head = heading(hosting, lan, flow)
    // back and the close icon at the end of the row are mutually exclusive: a closable pane shows
    // exactly one of them, and a non-closable pane shows neither.
    val back = if (closable) localSocialLook.current.backButton else false
    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (back) BackButton { window.closeWorld() }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                PanelTitle(head.title)
                Text(head.status, color = OneConfigTheme.current.mutedText,
                    style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    softWrap = false)
            }
            // The stop button appears only while a hosting value exists; stopping clears it, which
            // switches the heading and the body away from the invite list.
            if (hosting != null) {
                TextButton("Stop hosting", { SocialHosting.stop() }, Modifier, size = ControlSize.Large)
            }
            if (closable && !back) {
                IconButton(
                    "close", "Close world", onClick = { window.closeWorld() },
                    modifier = Modifier.size(34.dp),
                    placement = TooltipPlacement.BelowStart,
                    tint = OneConfigTheme.current.textColor,
                )
            }
        }
        Divider()
        // weight(1f) gives the body all the height left below the fixed 64dp header and the
        // divider.
        val body = Modifier.fillMaxWidth().weight(1f)
        // The order must match heading(): if a case is reordered here and not there, the title and
        // the body would describe different states.
        when {
            hosting != null -> InviteFriends(state, snapshot, body)
            !SocialHosting.singleplayer -> EmptyState(
                title = "Nothing to host",
                modifier = body,
                description = "Open a singleplayer world to host it for friends.",
            )
            lan -> LanStatus(flow, body)
            else -> HostSetup(window, body)
        }
    }
}

@Composable
private fun LanStatus(flow: HostFlowState, modifier: Modifier) {
    EmptyState(
        title = "Open on your network",
        description = "Players on your network can join from Multiplayer. Host for friends to " +
            "invite people anywhere.",
        modifier = modifier,
    ) {
        // This only flips flow.forFriends; the next composition of WorldPane computes lan as false
        // and renders HostSetup.
        TextButton("Host for friends", { flow.forFriends = true }, Modifier, ControlStyle.Primary, ControlSize.Large)
    }
}

@Composable
private fun HostSetup(window: SocialWindowState, modifier: Modifier) {
    val friends by FriendsRepository.friends.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val flow = window.hostFlow
    // LaunchedEffect(Unit) runs once each time HostSetup enters composition, not on every
    // recomposition, so the login retry repeats only when the setup view is shown again.
    LaunchedEffect(Unit) { P2PSessionManager.retryLoginNow() }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The last two callbacks let the flow close the world tab or reset itself to its start.
        HostFlowSteps(
            flow,
            window.screen,
            friends,
            groups,
            ChatIdentity.selfId(),
            { window.closeWorld() },
            { flow.reset() },
        )
    }
}

/** Hosting is on: friends and groups to invite, filtered by the search query. */
@Composable
private fun InviteFriends(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val groups by GroupsRepository.groups.collectAsState()
    // The query lives in remember, so it is lost when InviteFriends leaves composition, for
    // example after hosting stops.
    var query by remember { mutableStateOf("") }
    // Groups are only listed while the search is empty.
    val invitable = inviteableGroups(groups).filter { query.isBlank() }
    // Matching is a case-insensitive substring test, and the empty query matches every name.
    val found = snapshot.friends.filter { it.name.contains(query, true) }
    // partition keeps the snapshot's order inside both the online and the offline half.
    val (online, offline) = found.partition { it.online }
    Column(
        modifier = modifier.padding(start = Edge, top = 16.dp, end = Edge),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Input is cut to its first 64 characters, so a longer paste is truncated rather than
        // rejected.
        SearchField(query, onChange = { query = it.take(64) }, modifier = Modifier.fillMaxWidth(),
            placeholder = "Search friends", autoFocus = false)
        // Only an unfiltered list pages.
        val scroll = Modifier.fillMaxWidth().weight(1f)
        val bottom = if (query.isBlank()) {
            listPaging(state.source, snapshot, true, SocialList.Friends)
        } else {
            null
        }
        // The empty state appears only when neither friends nor groups remain; with groups but no
        // friends, the list shows just the Groups section, because PeopleSection skips empty
        // lists.
        if (found.isEmpty() && invitable.isEmpty()) {
            // A blank query with nothing to show means there are no friends at all, so NoInvitees
            // offers Add friend; otherwise only the search excluded them.
            NoInvitees(state, query.isBlank(), scroll)
        } else {
            ScrollFade(scroll, 2.dp, bottom = bottom) {
                // The section order is online friends, then groups, then offline friends.
                PeopleSection("Online ${online.size}", online, state, snapshot)
                if (invitable.isNotEmpty()) {
                    SectionHeader("Groups", Modifier.padding(top = 10.dp, bottom = 6.dp))
                    for (group in invitable) GroupRow(group)
                }
                PeopleSection("Offline ${offline.size}", offline, state, snapshot)
            }
        }
    }
}

@Composable
private fun NoInvitees(state: SocialPageState, noFriends: Boolean, modifier: Modifier) {
    // When a search filtered everything out, a plain message without a button is shown.
    if (!noFriends) {
        EmptyState(title = "No friends match that", modifier = modifier)
        return
    }
    EmptyState(title = "No friends to invite yet", modifier = modifier) {
        TextButton(
            "Add friend", "assets/polyplus/mainmenu/user-plus-01.svg",
            { state.dialog = SocialDialog.AddFriend },
            Modifier, ControlStyle.Primary, ControlSize.Large, true,
        )
    }
}

@Composable
private fun PeopleSection(title: String, people: List<SocialPerson>, state: SocialPageState, snapshot: SocialSnapshot) {
    // An empty list renders nothing, not even its header, so a heading such as "Online 0" is never
    // shown.
    if (people.isEmpty()) return
    SectionHeader(title, Modifier.padding(top = 10.dp, bottom = 6.dp))
    for (person in people) {
        InviteRow(
            title = person.name,
            detail = person.status,
            face = { PersonHead(person, RowHead) },
            menu = { friendRowItems(state, person) },
        ) { WorldAction(state, snapshot, person, compact = true) }
    }
}

@Composable
private fun GroupRow(group: GroupSummary) {
    // The user's own id is removed from the member list, so a group with four member ids that
    // include the user shows "3 members" and three avatars.
    val owner = ChatIdentity.selfId()
    val members = group.members.filter { it != owner }
    // One MenuAction backs both the context menu and the visible button, so both invite the group
    // the same way and use the same label.
    val invite = MenuAction("Invite group") { SocialHosting.inviteGroup(group, owner) }
    InviteRow(
        title = group.name ?: "Group",
        detail = "${members.size} members",
        face = { SocialGroupAvatar(members, RowHead, background = Color.Transparent, stacked = true) },
        menu = { listOf(invite) },
    ) {
        TextButton(invite.label, invite.onClick, Modifier, ControlStyle.Primary, ControlSize.Large)
    }
}

@Composable
private fun InviteRow(
    title: String,
    detail: String,
    face: @Composable () -> Unit,
    menu: () -> List<MenuAction>,
    action: @Composable () -> Unit,
) {
    // The whole fixed-height row is the context-menu target, and menu supplies its items.
    Row(
        modifier = Modifier.fillMaxWidth().height(RowHeight).contextMenu(items = menu),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        face()
        // weight(1f) lets the text column fill the space between face and action; title and detail
        // each stay on one line and are cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            Text(detail, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
        action()
    }
}
