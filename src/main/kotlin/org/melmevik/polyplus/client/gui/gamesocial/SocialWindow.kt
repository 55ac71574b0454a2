package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.ContextMenuHost
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.ConfirmPromptHost
import org.melmevik.polyplus.client.gui.LocalComposerFocus
import org.melmevik.polyplus.client.gui.SocialOpenAnimation
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialBorderWidth
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.trackScreenFocus
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationPane
import org.melmevik.polyplus.client.gui.lobbysocial.FollowSocialChanges
import org.melmevik.polyplus.client.gui.lobbysocial.FriendDetailPanel
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.LeaderJoinEffect
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.PartyDialogs
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInvitePrompt
import org.melmevik.polyplus.client.gui.lobbysocial.SocialAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDetail
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialogHost
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.SocialThread
import org.melmevik.polyplus.client.gui.lobbysocial.BlockedList
import org.melmevik.polyplus.client.gui.lobbysocial.BlockedMessage
import org.melmevik.polyplus.client.gui.lobbysocial.inviteItems
import org.melmevik.polyplus.client.gui.lobbysocial.partyMoveItems
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.rememberSocialPageState
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.ChatIdentity

/**
 * At this pixel size the scale is exactly 1.
 */
private const val DESIGN_WIDTH = 1280f
private const val DESIGN_HEIGHT = 720f

// Smallest scale the window is drawn at.
private const val MIN_SCALE = 0.8f
private const val LEFT_SHARE = 0.34f
private const val LAN_POLL_MILLIS = 250L

internal val FullWidth = 1120.dp
internal val FullHeight = 640.dp
internal val WideLeft = 380.dp
internal val NarrowLeft = 300.dp
internal val WideCanvas = 1176.dp
internal val TwoPaneCanvas = 720.dp
internal val ShortCanvas = 520.dp
internal val WideMargin = 56.dp
internal val TightMargin = 24.dp

/**
 * The in-game social window: the social page laid out at a fixed design size and scaled to the screen.
 */
@Composable
fun SocialWindow(window: SocialWindowState, onClose: () -> Unit) {
    val state = rememberSocialPageState()
    val availability = rememberAvailability()
    // Bind the page to the window and start without a leftover chat link or dialog.
    DisposableEffect(window, state) {
        // The page stays bound only while this window is composed; a new window or page state
        // rebinds it, and disposal unbinds it.
        window.page = state
        SocialChatLink.close()
        SocialPageState.closeDialog()
        onDispose { window.page = null }
    }
    // Refresh the party and the chat-key delegations once when the window opens.
    LaunchedEffect(Unit) {
        // Runs once each time the window enters composition, not on recomposition.
        PartyRepository.refresh()
        ChatIdentity.refreshDelegations()
    }
    // Poll the LAN-open state for the panes that read it.
    LaunchedEffect(window) {
        // Runs until the effect leaves composition; the coroutine is cancelled at the delay. A
        // change shows up after at most 250 ms.
        while (true) {
            window.lanOpen = SocialHosting.lanOpen
            delay(LAN_POLL_MILLIS)
        }
    }
    // Once social has been ready, a later reconnect keeps the panes instead of blocking them.
    var reached by remember { mutableStateOf(false) }
    LaunchedEffect(availability) {
        if (availability == SocialAvailability.Ready) reached = true
    }
    val connecting = availability == SocialAvailability.Connecting
    // Blocked only while social cannot be used: during Connecting, only until Ready has been seen
    // once; in any other state that is not Ready, always.
    val blocked = if (connecting) !reached else availability != SocialAvailability.Ready
    // The last measured size of the window.
    var measured by remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize().onSizeChanged { measured = it }.trackScreenFocus()) {
        val outer = LocalDensity.current
        // Prefer the measured size; fall back to the constraints before the first measure.
        val screenWidth = if (measured.width > 0) measured.width.toFloat() else maxWidth.value * outer.density
        val screenHeight = if (measured.height > 0) measured.height.toFloat() else maxHeight.value * outer.density
        // Skip the body until the size is usable.
        if (!usableSize(screenWidth, screenHeight)) return@BoxWithConstraints
        // Fit the 1280x720 design inside the screen, but never below 0.8. At 1920x1080 the scale
        // is min(1.5, 1.5) = 1.5; at 1000x700 it would be min(0.78, 0.97) = 0.78, so it is raised
        // to 0.8 and the layout may run past the screen.
        val scale = maxOf(minOf(screenWidth / DESIGN_WIDTH, screenHeight / DESIGN_HEIGHT), MIN_SCALE)
        val density = remember(scale, outer.fontScale) {
            // With this density one dp is drawn as scale pixels, so everything below lays out in
            // design units.
            Density(usableScale(scale), usableScale(outer.fontScale))
        }
        // Lay out in design units at the screen's size.
        val layout = remember(screenWidth, screenHeight, scale) {
            // The screen size in design units: 1920 px at scale 1.5 gives 1280 dp. With the 0.8
            // floor this can be smaller than the design size.
            val widthDp = screenWidth / scale
            val heightDp = screenHeight / scale
            SocialWindowLayout(widthDp.dp, heightDp.dp)
        }
        // Share the pane mode with the window state.
        window.singlePane = layout.singlePane
        // The in-game look, in single-pane mode when the layout is.
        val look = remember(layout.singlePane) {
            SocialLook.InGame.copy(singlePane = layout.singlePane)
        }
        CompositionLocalProvider(
            LocalDensity provides density,
            LocalSocialLook provides look,
            LocalComposerFocus provides window.composer,
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(onClose) { detectTapGestures(onTap = { onClose() }) },
            ) {
                SocialOpenAnimation {
                    ContextMenuHost {
                        // Taken on every recomposition, so the blocker and the panes read the same
                        // current data.
                        val snapshot = state.source.snapshot()
                        if (blocked) {
                            BlockedWindow(window, layout, availability, state, snapshot, onClose)
                        } else {
                            FollowSocialChanges(state, snapshot)
                            SelectionEffects(window, state)
                            TwoPanes(window, layout, state, snapshot, connecting, onClose)
                        }
                        // The toast and dialog hosts sit over both the blocker and the panes.
                        SocialToastHost(Modifier.align(Alignment.TopEnd).padding(top = 16.dp, end = 16.dp))
                        SocialDialogHost(state)
                        ConfirmPromptHost()
                        // The party's prompts (the voice notice, leaving this world to join), as over the lobby.
                        PartyDialogs()
                        PlayTogetherHooks(WindowHost)
                        LeaderJoinEffect(WindowHost)
                    }
                }
            }
        }
    }
}

/**
 * Keeps the chat link, the selected row and the window's view apart: opening one clears the others,
 * and the party pane closes once the party ends.
 */
@Composable
private fun SelectionEffects(window: SocialWindowState, state: SocialPageState) {
    val active = SocialChatLink.active
    val selected = state.selected
    val party by PartyRepository.party.collectAsState()
    // Clearing the selection here does not start the selection effect below, which acts only on a
    // non-null row, so the two effects cannot keep undoing each other.
    LaunchedEffect(active) {
        if (active != null) {
            state.selected = null
            window.blockedOpen = false
            // The party's own chat keeps the current view.
            val home = PartyRepository.party.value
            // The view is cleared unless the active chat is the party's own chat group; a party
            // without a chat group always clears it.
            if (home?.chatGroupId == null || active.id != home.chatGroupId) window.view = null
        }
    }
    LaunchedEffect(selected) {
        if (selected != null) {
            SocialChatLink.close()
            window.blockedOpen = false
            window.view = null
        }
    }
    val inParty = party != null
    // Drop a party pane whose party ended.
    LaunchedEffect(inParty) { if (!inParty && window.view == WindowView.Party) window.closeParty() }
}

/** The window surface: placed, sized, and panel-filled, so both layouts share one frame. */
@Composable
private fun Modifier.windowFrame(layout: SocialWindowLayout): Modifier {
    val focus = LocalFocusManager.current
    return this
        .offset(x = layout.x, y = layout.y)
        .width(layout.width)
        .height(layout.height)
        .panel()
        // Taps within the panel clear focus.
        .pointerInput(focus) { detectTapGestures(onTap = { focus.clearFocus() }) }
}

/** Window-height panel shown while social is unavailable; the chrome stays reachable to close. */
@Composable
private fun BlockedWindow(
    window: SocialWindowState,
    layout: SocialWindowLayout,
    availability: SocialAvailability,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.windowFrame(layout),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SelfHeader(state, snapshot, reconnecting = false, onClose = onClose, modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
        val modifier = Modifier.fillMaxWidth().weight(1f)
        // An open world pane stays open while blocked, unless social was declined.
        if (window.view == WindowView.World && availability != SocialAvailability.Declined) {
            WorldPane(window, state, snapshot, modifier)
        } else {
            BlockedMessage(availability, state.source, onClose, modifier)
        }
    }
}

/**
 * The two-pane layout: the side list on the left, the detail pane on the right. In single-pane mode
 * the list gives way to whatever detail is open.
 */
@Composable
private fun TwoPanes(
    window: SocialWindowState,
    layout: SocialWindowLayout,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    reconnecting: Boolean,
    onClose: () -> Unit,
) {
    val detail = state.detail(snapshot)
    val detailOpen = detail != null || window.blockedOpen || window.view != null
    val invites = inviteItems(snapshot, state.source) + partyMoveItems()
    Row(modifier = Modifier.windowFrame(layout)) {
        // In two-pane mode the side list is always shown; in single-pane mode only while no detail
        // is open.
        if (!layout.singlePane || !detailOpen) {
            LeftPane(
                window,
                state,
                snapshot,
                invites,
                reconnecting,
                onClose,
                Modifier.width(layout.left).fillMaxHeight(),
            )
        }
        if (layout.singlePane) {
            if (detailOpen) DetailPane(window, layout, state, snapshot, detail, invites, reconnecting, Modifier.fillMaxSize())
        } else {
            Box(Modifier.width(socialBorderWidth).fillMaxHeight().background(socialBorderColor))
            // In two-pane mode the detail pane is always present and falls back to the overview
            // when nothing is open.
            DetailPane(window, layout, state, snapshot, detail, invites, reconnecting, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

/**
 * The right-hand pane: voice, the party, the world, the blocked list, a friend, a chat, or the overview.
 */
@Composable
private fun DetailPane(
    window: SocialWindowState,
    layout: SocialWindowLayout,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    detail: SocialDetail?,
    invites: List<InboxItem>,
    reconnecting: Boolean,
    modifier: Modifier,
) {
    val current by PartyRepository.party.collectAsState()
    // Copied to a local so the null check below can smart-cast it; a delegated property cannot be
    // smart-cast.
    val party = current
    // Order matters: a window view wins over the blocked list, which wins over the selected friend
    // or chat. A Party view with no party falls through to the later branches, ending at the
    // overview.
    when {
        window.view == WindowView.Voice -> VoicePane(window, modifier)
        window.view == WindowView.Party && party != null ->
            PartyPane(window, WindowHost, state, snapshot, party, reconnecting, modifier)
        window.view == WindowView.World -> WorldPane(window, state, snapshot, modifier)
        window.blockedOpen -> Column(modifier) {
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PanelTitle("Blocked", Modifier.weight(1f))
                IconButton(
                    themedIcon("close"),
                    "Close",
                    Modifier,
                    remember(window) { { window.blockedOpen = false } },
                )
            }
            PaneRule()
            BlockedList(state, snapshot, Modifier.fillMaxWidth().weight(1f))
        }
        detail is SocialDetail.Friend -> FriendDetailPanel(state, snapshot, detail.person, modifier)
        detail is SocialDetail.Conversation -> ConversationPane(
            state = state,
            conversation = detail.chat,
            thread = detail.thread,
            modifier = modifier,
            subtitle = memberLine(detail.thread),
            offlineReason = if (reconnecting) "Reconnecting" else null,
            actions = { group -> HeaderAction(window, state, snapshot, detail.thread, group) },
            trailing = {
                // Only the two-pane view shows a close button here.
                if (!layout.singlePane) {
                    IconButton(
                        themedIcon("close"),
                        "Close chat",
                        Modifier,
                        remember { { SocialChatLink.close() } },
                    )
                }
            },
        )
        else -> OverviewPane(
            WindowHost,
            state,
            snapshot,
            invites,
            onVoice = remember(window) { { window.showVoice() } },
            modifier = modifier,
        )
    }
}

/** A horizontal divider in the social border style. */
@Composable
fun PaneRule(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(socialBorderWidth).background(socialBorderColor))
}

/** The group chat header's member line: members and who of them is online. */
private fun memberLine(thread: SocialThread): String? {
    if (!thread.group) return null
    // The +1 counts the viewer, who is counted as online. Three others with two online reads "4
    // members · 3 online".
    val online = thread.people.count { it.online } + 1
    return "${thread.people.size + 1} members \u00B7 $online online"
}

/**
 * The chat header's action: a world action for a hosted partner, starting to host, a party invite,
 * or inviting the group to the hosted world.
 */
@Composable
private fun RowScope.HeaderAction(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    thread: SocialThread,
    group: GroupSummary,
) {
    // Only a one-to-one thread with exactly one other person has a partner; a group thread or an
    // empty thread gives null.
    val partner = thread.people.singleOrNull().takeIf { !thread.group }
    when {
        partner != null && snapshot.hosting != null -> WorldAction(state, snapshot, partner)
        snapshot.hosting == null && SocialHosting.singleplayer -> StartHostingButton(window, group)
        partner != null && partner.online -> PartyInvitePrompt(partner.id)
        snapshot.hosting != null -> InviteGroupButton(group)
    }
}

/** Invites the whole group to the hosted world. */
@Composable
private fun InviteGroupButton(group: GroupSummary) {
    TextButton(
        "Invite to world",
        onClick = remember(group) {
            {
                SocialHosting.inviteGroup(group, ChatIdentity.selfId())
            }
        },
        modifier = Modifier.height(38.dp),
        style = ButtonStyle.Primary,
    )
}

/** Opens the world pane for every other member of the group. */
@Composable
private fun StartHostingButton(window: SocialWindowState, group: GroupSummary) {
    TextButton(
        "Invite to world",
        onClick = remember(window, group) {
            {
                // The viewer is left out, so the world pane lists only the other members.
                window.showWorld(group.members.filterNot { it == ChatIdentity.selfId() })
            }
        },
        modifier = Modifier.height(38.dp),
        style = ButtonStyle.Primary,
    )
}
