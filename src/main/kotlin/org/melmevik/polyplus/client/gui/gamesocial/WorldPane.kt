/*
 * Renders the panel for sharing the player's own world, picking one of four bodies from the
 * snapshot and window state: an invite list while hosting, a notice outside singleplayer, a LAN or
 * e4mc status card, or the host setup steps. The header text comes from heading, which checks the
 * same conditions in the same order as the body, so title and body match. The window's hostFlow is
 * the shared state: the "Host for friends" buttons set forFriends, which makes linked false. The
 * next composition then routes to HostSetup. Friend and group invite rows share one InviteRow
 * layout with a context menu and a trailing action.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.SearchField
import org.melmevik.design.ui.components.SectionHeader
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.components.contextMenu
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.HostFlowState
import org.melmevik.polyplus.client.gui.HostFlowSteps
import org.melmevik.polyplus.client.gui.SocialGroupAvatar
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.inviteableGroups
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.PersonHead
import org.melmevik.polyplus.client.gui.lobbysocial.ScrollFade
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialog
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialList
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPerson
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.friendRowItems
import org.melmevik.polyplus.client.gui.lobbysocial.listPaging
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.GroupsRepository
import org.melmevik.polyplus.compat.E4mcCompat

import net.minecraft.class_310

/**
 * Horizontal inset shared by the header row and the invite list, so their content lines up.
 */
private val Edge = 24.dp
/**
 * Fixed height of every invite row. RowHead below is the avatar size drawn inside it.
 */
private val RowHeight = 52.dp
private val RowHead = 38.dp

/**
 * Title and one-line status for the header, built by heading and read once per composition.
 */
private class WorldHeading(val title: String, val status: String)

/** The own-world surface: host setup, LAN status, or friend invites while hosting. */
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
    /**
     * The LAN status card is shown only while the world is open on LAN and the user has not chosen
     * to host for friends. Setting forFriends to true hides the card and sends the pane to
     * HostSetup instead.
     */
    val linked = window.lanOpen && !flow.forFriends
    /**
     * A back button and the close icon never appear together: closable with the look's backButton
     * gives the back arrow, and closable without it gives the icon at the end of the row.
     */
    val back = closable && LocalSocialLook.current.backButton
    val link = window.publicLink
    /**
     * link != null is passed as a Boolean, so heading only learns whether an online address exists
     * and not what it is.
     */
    val heading = heading(hosting, linked, link != null, flow)

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Edge),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (back) BackButton(window::closeWorld)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PanelTitle(heading.title)
                Text(
                    heading.status, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Stop hosting is offered whenever a hosting value exists, whichever body is shown
            // below.
            if (hosting != null) {
                TextButton("Stop hosting", SocialHosting::stop, Modifier, size = ControlSize.Large)
            }
            if (closable && !back) {
                IconButton(
                    "close", "Close world", onClick = window::closeWorld,
                    modifier = Modifier.size(34.dp), tooltipPlacement = TooltipPlacement.BelowStart,
                    color = PolyTheme.current.textColor,
                )
            }
        }
        Divider()
        val body = Modifier.fillMaxWidth().weight(1f)
        // Order matters. An active hosting session wins even outside singleplayer, and LAN status
        // is checked only after the singleplayer check has passed.
        when {
            hosting != null -> InviteFriends(state, snapshot, body)
            !SocialHosting.singleplayer ->
                EmptyState("Nothing to host", body, message = "Open a singleplayer world to host it for friends.")
            linked -> LanStatus(flow, link, body)
            else -> HostSetup(window, body)
        }
    }
}

/**
 * Mirrors the when in WorldPane. For example, with no hosting, singleplayer, LAN open and a link,
 * the result is the world name (or "This world") with status "Open on LAN and online".
 */
private fun heading(
    hosting: String?,
    lan: Boolean,
    link: Boolean,
    flow: HostFlowState,
): WorldHeading {
    // worldName may be null, so every branch that uses it falls back: to the hosting string, to
    // "This world", or, in the setup case, uses it as the status under the flow's title.
    val name = SocialHosting.worldName
    return when {
        hosting != null -> WorldHeading(name ?: hosting, "Hosting · Invited friends can join")
        !SocialHosting.singleplayer -> WorldHeading("World", "Not in a singleplayer world")
        lan -> WorldHeading(name ?: "This world", if (link) "Open on LAN and online" else "Open on LAN")
        else -> WorldHeading(flow.title, name ?: "This world")
    }
}

/** A world open on LAN, with the e4mc address to copy once it is online. */
@Composable
private fun LanStatus(flow: HostFlowState, link: E4mcCompat.Link?, modifier: Modifier) {
    // With no online link yet, only the LAN message and a way into friend hosting are shown.
    if (link == null) {
        EmptyState(
            "Open on your network", modifier,
            message = "Players on your network can join from Multiplayer. Host for friends to invite people anywhere.",
            primaryAction = {
                TextButton(
                    "Host for friends", { flow.forFriends = true }, Modifier,
                    ControlStyle.Primary, ControlSize.Large,
                )
            },
        )
        return
    }
    // When the link is hidden, the address is left out of the message text, but the Copy address
    // button still copies it.
    val message = if (link.hidden) {
        "e4mc put this world online. Share the address and anyone can join from Multiplayer."
    } else {
        "e4mc put this world online. Anyone can join from Multiplayer with ${link.address}"
    }
    EmptyState(
        "Shared with e4mc", modifier, message = message,
        primaryAction = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    "Copy address", { copyAddress(link.address) }, Modifier,
                    ControlStyle.Primary, ControlSize.Large,
                )
                TextButton(
                    "Host for friends", { flow.forFriends = true }, Modifier,
                    ControlStyle.Secondary, ControlSize.Large,
                )
            }
        },
    )
}

private fun copyAddress(address: String) {
    // runCatching swallows any exception from this call chain, so the notice below is emitted
    // whether or not the call succeeded.
    runCatching { class_310.method_1551().field_1774.method_1455(address) }
    SocialNotices.emit("Address copied")
}

/** Host setup steps; retries the P2P login once when shown. */
@Composable
private fun HostSetup(window: SocialWindowState, modifier: Modifier) {
    val friends by FriendsRepository.friends.collectAsState()
    val groups by GroupsRepository.groups.collectAsState()
    val flow = window.hostFlow

    // Keyed on Unit, the retry runs once each time HostSetup enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { P2PSessionManager.retryLoginNow() }

    Box(modifier) {
        // The step flow gets live friend and group lists, so it recomposes as the repositories
        // emit. Cancel closes the world pane and reset clears the flow state.
        HostFlowSteps(
            flow = flow, screen = window.screen, friends = friends, groups = groups,
            self = ChatIdentity.selfId(), onCancel = window::closeWorld, onReset = flow::reset,
        )
    }
}

/** Searchable friends split into online and offline, with invitable groups between them. */
@Composable
private fun InviteFriends(state: SocialPageState, snapshot: SocialSnapshot, modifier: Modifier) {
    val groups by GroupsRepository.groups.collectAsState()
    var query by remember { mutableStateOf("") }

    // Groups appear only while the search is empty. Any typed text filters them all out, for
    // example "al" hides every group even one named "Alpha".
    val invitable = inviteableGroups(groups).filter { query.isBlank() }
    // An empty query matches every name, because contains("") is true. Matching ignores case, so
    // "AL" finds "alice".
    val shown = snapshot.friends.filter { it.name.contains(query, ignoreCase = true) }
    // partition keeps the snapshot order within each half, so online and offline lists stay sorted
    // as the snapshot supplies them.
    val (online, offline) = shown.partition { it.online }

    Column(
        modifier.padding(start = Edge, top = 16.dp, end = Edge),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Input is cut to 64 characters; pasting a longer text keeps only its first 64.
        SearchField(
            query, onValueChange = { query = it.take(64) }, Modifier.fillMaxWidth(),
            placeholder = "Search friends",
        )
        val list = Modifier.fillMaxWidth().weight(1f)
        // Paging is attached only to the unfiltered list. A search works on the friends already in
        // the snapshot and loads no more pages.
        val paging = if (query.isBlank()) listPaging(state.source, snapshot, true, SocialList.Friends) else null
        // The empty state is chosen only when both friends and groups are empty. A blank query
        // passes true as noFriends, so the "add friend" prompt appears only when nothing was
        // filtered out.
        if (shown.isEmpty() && invitable.isEmpty()) {
            NoInvitees(state, query.isBlank(), list)
            return@Column
        }
        ScrollFade(list, 2.dp, paging = paging) {
            // Groups sit between the online and offline sections; each section hides itself when
            // its list is empty.
            PeopleSection("Online ${online.size}", online, state, snapshot)
            if (invitable.isNotEmpty()) {
                SectionHeader("Groups", Modifier.padding(top = 10.dp, bottom = 6.dp))
                for (group in invitable) GroupRow(group)
            }
            PeopleSection("Offline ${offline.size}", offline, state, snapshot)
        }
    }
}

/** Why the invite list is empty: filtered out, or no friends yet. */
@Composable
private fun NoInvitees(state: SocialPageState, noFriends: Boolean, modifier: Modifier) {
    // noFriends here is really "query is blank". False means the search hid every friend, so no
    // add action is offered.
    if (!noFriends) {
        EmptyState("No friends match that", modifier)
        return
    }
    EmptyState(
        "No friends to invite yet", modifier,
        primaryAction = {
            TextButton(
                "Add friend", "assets/polyplus/mainmenu/user-plus-01.svg", { state.dialog = SocialDialog.AddFriend },
                Modifier, ControlStyle.Primary, ControlSize.Large, true,
            )
        },
    )
}

@Composable
private fun PeopleSection(title: String, people: List<SocialPerson>, state: SocialPageState, snapshot: SocialSnapshot) {
    // An empty list draws nothing, not even its header, so "Online 0" or "Offline 0" never
    // appears.
    if (people.isEmpty()) return
    SectionHeader(title, Modifier.padding(top = 10.dp, bottom = 6.dp))
    for (person in people) {
        // Each row's trailing action and context-menu entries are built from the same page state,
        // so both act on the same friend.
        InviteRow(person.name, person.status, { PersonHead(person, RowHead) }, { friendRowItems(state, person) }) {
            WorldAction(state, snapshot, person, Modifier, true)
        }
    }
}

@Composable
private fun GroupRow(group: GroupSummary) {
    val self = ChatIdentity.selfId()
    // The member count leaves out the current user. A four-member group that includes you shows "3
    // members" and an avatar of the other three.
    val people = group.members.filter { it != self }
    // One MenuAction backs both the context-menu entry and the row button, so both use the same
    // label and send the same invite.
    val invite = MenuAction("Invite group", { SocialHosting.inviteGroup(group, self) })
    // Groups without a name show as "Group".
    InviteRow(group.name ?: "Group", "${people.size} members", {
        SocialGroupAvatar(people, RowHead, ringColor = Color.Transparent)
    }, { listOf(invite) }) {
        TextButton(invite.label, invite.onClick, Modifier, ControlStyle.Primary, ControlSize.Large)
    }
}

@Composable
private fun InviteRow(
    title: String,
    detail: String,
    head: @Composable () -> Unit,
    menu: () -> List<MenuAction>,
    action: @Composable () -> Unit,
) {
    // The menu lambda is handed to contextMenu rather than called here; in this file each call
    // returns a fresh list.
    val modifier = Modifier.fillMaxWidth().height(RowHeight).contextMenu(menu = menu)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        head()
        // The text column takes the remaining width, so long titles and details are cut with an
        // ellipsis before they can push the head or the action out of the fixed-height row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                detail, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        action()
    }
}
