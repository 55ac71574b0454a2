package org.melmevik.polyplus.client.gui.gamesocial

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
import androidx.compose.foundation.layout.size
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
import kotlin.math.max
import kotlin.math.min
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.gui.localComposerFocus
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.trackScreenFocus
import org.melmevik.polyplus.client.gui.SocialOpenAnimation
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.SocialAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.SocialChatLink
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDetail
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.gui.lobbysocial.SocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.localSocialLook
import org.melmevik.polyplus.client.gui.lobbysocial.SocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.SocialThread
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.rememberSocialPageState
import org.melmevik.polyplus.client.gui.lobbysocial.BlockedMessage
import org.melmevik.polyplus.client.gui.lobbysocial.SocialDialogHost
import org.melmevik.polyplus.client.gui.lobbysocial.FollowSocialChanges
import org.melmevik.polyplus.client.gui.lobbysocial.BlockedList
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationPane
import org.melmevik.polyplus.client.gui.lobbysocial.FriendDetailPanel
import org.melmevik.polyplus.client.gui.lobbysocial.inviteItems
import org.melmevik.polyplus.client.gui.lobbysocial.partyMoveItems
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInvitePrompt
import org.melmevik.polyplus.client.gui.lobbysocial.LeaderJoinEffect
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.ChatIdentity

// Design canvas dimensions and responsive geometry.
internal val FullWidth = 1120.dp
internal val FullHeight = 640.dp
internal val WideLeft = 380.dp
internal val NarrowLeft = 300.dp
internal val WideCanvas = FullWidth + 56.dp
internal val TwoPaneCanvas = 720.dp
internal val ShortCanvas = FullHeight - 120.dp
internal val WideMargin = 56.dp
internal val TightMargin = 24.dp

// The reference size the window scales around.
private const val DESIGN_WIDTH = 1280f
private const val DESIGN_HEIGHT = 720f
// The smallest factor the scale is allowed, so even the lowest setting stays
// readable.
private const val MIN_SCALE = 0.8f

/** Fraction of the window width the two pane list sits at. */
private const val LEFT_SHARE = 0.34f

/** LAN state poll interval, small enough that an opened world surfaces promptly. */
private const val LAN_POLL_MILLIS = 250L

@Composable
fun SocialWindow(window: SocialWindowState, onClose: () -> Unit) {
    val state = rememberSocialPageState()
    val availability = rememberAvailability()
    // On open: bind the page, end any conversation, and clear a confirm dialog
    // left open. The page is unbound again on disposal.
    DisposableEffect(window, state) {
        window.page = state
        // Clearing the conversation here means the window never opens straight into a chat left
        // from before.
        SocialChatLink.close()
        SocialPageState.closeDialog()
        onDispose {
            window.page = null
        }
    }
    // Refresh the party and chat delegations on open.
    LaunchedEffect(Unit) {
        PartyRepository.refresh()
        ChatIdentity.refreshDelegations()
    }
    // Poll whether a world is open to LAN while the window is up.
    LaunchedEffect(window) {
        // The loop ends only when the effect is cancelled, at the delay, once the window key
        // changes or the composable leaves.
        while (true) {
            window.lanOpen = SocialHosting.lanOpen
            delay(LAN_POLL_MILLIS)
        }
    }

    // Remember once the session was ready, so a later reconnect keeps the
    // panes up instead of the blocked message.
    var reached by remember { mutableStateOf(false) }
    // The flag is never reset while this composition lives, so a later drop back to Connecting
    // keeps the panes.
    LaunchedEffect(availability) { if (availability == SocialAvailability.Ready) reached = true }
    val connecting = availability == SocialAvailability.Connecting
    // Connecting blocks only until Ready has been seen once. Any other state that is not Ready
    // always blocks.
    val blocked = if (connecting) !reached else availability != SocialAvailability.Ready


    // Fill the screen, then convert the screen to the scaled canvas size.
    var measured by remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .onSizeChanged { measured = it }
            .trackScreenFocus(),
    ) {
        val outer = LocalDensity.current
        // Before onSizeChanged first reports, measured is zero, so fall back to the constraints
        // converted to pixels with the outer density.
        val widthPx = if (measured.width > 0) measured.width.toFloat() else maxWidth.value * outer.density
        val heightPx = if (measured.height > 0) measured.height.toFloat() else maxHeight.value * outer.density
        // Skip the frame of a resize when the screen is not yet measurable.
        if (!usableSize(widthPx, heightPx)) return@BoxWithConstraints
        // Fit the design canvas, scaled by the menu size setting, never below
        // MIN_SCALE of that setting.
        val fit = min(widthPx / DESIGN_WIDTH, heightPx / DESIGN_HEIGHT)
        val factor = PolyPlusPartyConfig.socialMenuSize.factor
        // Scale to fit the 1280x720 design, times the menu size setting, but never below 0.8 of
        // that setting. On a 1920x1080 screen at factor 1, fit is 1.5. On 800x600 it is min(0.625,
        // 0.833) = 0.625, so 0.8 wins and the canvas overflows the screen.
        val scale = max(fit * factor, MIN_SCALE * factor)
        // This replaces the outer density for everything inside. Only the font scale is carried
        // over from the outer one.
        val density = remember(scale, outer.fontScale) {
            Density(usableScale(scale), usableScale(outer.fontScale))
        }
        val layout = remember(widthPx, heightPx, scale) {
            // Pixels divided by scale gives the canvas in dp. Because the density below renders
            // one dp as scale pixels, the canvas spans the whole screen: 1920 / 1.5 = 1280 dp.
            SocialWindowLayout(width = (widthPx / scale).dp, height = (heightPx / scale).dp)
        }
        // Expose the single pane flag on the window state.
        window.singlePane = layout.singlePane
        val look = remember(layout.singlePane) { SocialLook.inGame.copy(singlePane = layout.singlePane) }

        CompositionLocalProvider(
            LocalDensity provides density,
            localSocialLook provides look,
            localComposerFocus provides window.composer,
        ) {
            Box(
                modifier = Modifier.fillMaxSize()
                    // A tap outside the window closes it.
                    .pointerInput(onClose) { detectTapGestures(onTap = { onClose() }) },
                contentAlignment = Alignment.TopStart,
            ) {
                SocialOpenAnimation {
                    // Read on every recomposition, so both layouts below see the same snapshot.
                    val snapshot = state.source.snapshot()
                    // No usable account, show the sign in / reconnect message.
                    if (blocked) {
                        BlockedWindow(window, layout, availability, state, snapshot, onClose)
                    } else {
                        // Derive everything the panes conclude from the data.
                        FollowSocialChanges(state, snapshot)
                        SelectionEffects(window, state)
                        TwoPanes(window, layout, state, snapshot, connecting, onClose)
                    }
                    // Toasts anchored to the window's top end corner.
                    Box(
                        modifier = Modifier
                            .offset(layout.x, layout.y)
                            .size(layout.width, layout.height),
                    ) { SocialToastHost(alignment = Alignment.TopEnd, inWindow = true) }
                    SocialDialogHost(state)
                    PlayTogetherHooks(host = WindowHost)
                    LeaderJoinEffect(host = WindowHost)
                }
            }
        }
    }
}

/** Reacts to a conversation, person, or party changing: opens it, closes what it replaces. */
@Composable
private fun SelectionEffects(window: SocialWindowState, state: SocialPageState) {
    val active = SocialChatLink.active
    val selected = state.selected
    // Collected so that leaving a party recomposes and triggers the close below.
    val inParty = PartyRepository.party.collectAsState().value != null
    LaunchedEffect(active) {
        // This also runs on first composition, so a conversation already active when the window
        // opens clears the selection.
        if (active == null) return@LaunchedEffect
        // A detail panel is also rendered for a friend, so clear it or the
        // open conversation is shadowed.
        state.selected = null
        window.blockedOpen = false
        // Keep the party view when the conversation is the party's own chat.
        val inChat = PartyRepository.party.value?.chatGroupId == active.id
        if (!inChat) window.view = null
    }
    LaunchedEffect(selected) {
        // Selecting a person closes the open conversation and any overlay view.
        if (selected != null) {
            SocialChatLink.close()
            window.blockedOpen = false
            window.view = null
        }
    }
    // Leaving the party while its view is open closes that view. A null party would make the
    // detail pane fall through anyway.
    LaunchedEffect(inParty) { if (!inParty && window.view == WindowView.Party) window.closeParty() }
}

/** The window chrome shared by the signed out and signed in layouts. */
@Composable
private fun Modifier.windowFrame(layout: SocialWindowLayout): Modifier {
    // Tapping any window body clears focus, the standard click outside
    // unfocus. Children that take a tap of their own still handle theirs.
    val focus = LocalFocusManager.current
    return offset(layout.x, layout.y).width(layout.width).height(layout.height).panel()
        .pointerInput(focus) { detectTapGestures(onTap = { focus.clearFocus() }) }
}

// AUTH / UNAVAILABLE

@Composable
private fun BlockedWindow(
    window: SocialWindowState,
    layout: SocialWindowLayout,
    availability: SocialAvailability,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.windowFrame(layout), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        SelfHeader(state, snapshot, false, onClose, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp))
        // The blocked message by default, but an opened world view swaps in
        // its panel.
        val body = Modifier.fillMaxWidth().weight(1f)
        // A declined session always shows the message, even with the world view opened.
        if (window.view == WindowView.World && availability != SocialAvailability.Declined) {
            WorldPane(window, state, snapshot, body, singlePane = false)
        } else {
            BlockedMessage(availability, state.source, onClose, body)
        }
    }
}

// SIGNED-IN TWO PANE LAYOUT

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
    // Whether anything occupies the detail pane.
    val opened = detail != null || window.blockedOpen || window.view != null
    // World invites, derived friend invites, and move offers, ready to tap.
    val invites = inviteItems(snapshot, state.source) + partyMoveItems()
    Row(
        modifier = Modifier.windowFrame(layout),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // In single pane mode an opened detail hides the left pane.
        // Otherwise the left pane shows.
        if (!(layout.singlePane && opened)) {
            LeftPane(window, state, snapshot, invites, reconnecting, onClose, Modifier.width(layout.left).fillMaxHeight())
        }

        if (layout.singlePane) {
                // An opened detail fills the window.
                if (opened) {
                    DetailPane(window, layout, state, snapshot, detail, invites, reconnecting, Modifier.fillMaxSize())
                }
            } else {
                Divider(vertical = true)
                DetailPane(
                    window, layout, state, snapshot, detail, invites, reconnecting,
                    Modifier.weight(1f).fillMaxHeight(),
                )
            }

    }
}

/** The right hand pane: voice, party, world, blocked list, friend detail, a conversation, or the overview. */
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
    val party = PartyRepository.party.collectAsState().value
    // Branch order sets the priority: voice, party, world, blocked list, friend, conversation,
    // then the overview. A party view with no party falls through to the next match.
    when {
        window.view == WindowView.Voice -> VoicePane(window, modifier)
        // An open party view wins over a detail.
        window.view == WindowView.Party && party != null -> PartyPane(
            window = window,
            host = WindowHost,
            state = state,
            snapshot = snapshot,
            party = party,
            reconnecting = reconnecting,
            modifier = modifier,
        )
        window.view == WindowView.World -> WorldPane(window, state, snapshot, modifier)
        // The blocked list, rendered over any panel when opened.
        window.blockedOpen -> {
            Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PanelTitle("Blocked", Modifier.weight(1f))
                    IconButton(
                        "close",
                        "Close",
                        { window.blockedOpen = false },
                        Modifier.size(34.dp),
                        tooltipPlacement = TooltipPlacement.BelowStart,
                        color = OneConfigTheme.current.textColor,
                    )
                }
                Divider()
                BlockedList(state, snapshot, Modifier.fillMaxWidth().weight(1f))
            }
        }
        detail is SocialDetail.Friend -> FriendDetailPanel(state, snapshot, detail.person, modifier)
        detail is SocialDetail.Conversation -> ConversationPane(
            state = state,
            chat = detail.chat,
            thread = detail.thread,
            modifier = modifier,
            memberLine = memberLine(detail.thread),
            status = if (reconnecting) "Reconnecting" else null,
            headerAction = { group -> HeaderAction(window, state, snapshot, detail.thread, group) },
            headerExtra = {
                // Two pane mode keeps a close button on the conversation.
                if (!layout.singlePane) {
                    IconButton(
                        "close",
                        "Close chat",
                        { SocialChatLink.close() },
                        Modifier.size(34.dp),
                        tooltipPlacement = TooltipPlacement.BelowStart,
                        color = OneConfigTheme.current.textColor,
                    )
                }
            },
        )
        else -> OverviewPane(WindowHost, state, snapshot, invites, onShowVoice = window::showVoice, modifier = modifier)
    }
}

/** Member counts for a group thread, `null` for a DM. */
private fun memberLine(thread: SocialThread): String? {
    if (!thread.group) return null
    // Both counts add one beyond people. Three people with one online reads "4 members · 2
    // online".
    val members = thread.people.size + 1
    val online = thread.people.count { it.online } + 1
    return "$members members · $online online"
}

/** The header action for a thread, opening the same world and party panels. */
@Composable
private fun RowScope.HeaderAction(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    thread: SocialThread,
    group: GroupSummary,
) {
    // This is non-null only for a direct thread with exactly one other person. A group thread
    // always yields null here.
    val single = if (!thread.group) thread.people.singleOrNull() else null
    // The first matching branch wins. A hosted world beats the single-player start button, which
    // beats the party invite. A group with nothing hosted and no single-player world gets no
    // action.
    when {
        single != null && snapshot.hosting != null -> WorldAction(state, snapshot, single, right = true)
        snapshot.hosting == null && SocialHosting.singleplayer -> StartHostingButton(window, group)
        single != null && single.online -> PartyInvitePrompt(single.id, alignEnd = true)
        snapshot.hosting != null -> InviteGroupButton(group)
    }
}

/** Invites the whole open group to the hosted world at once. */
@Composable
private fun InviteGroupButton(group: GroupSummary) {
    TextButton(
        text = "Invite to world",
        onClick = { SocialHosting.inviteGroup(group, ChatIdentity.selfId()) },
        // The lone action next to the title, so it reads as a primary button.
        style = ControlStyle.Primary,
        size = ControlSize.Large,
    )
}

/**
 * Opens the world panel preselected with this group's other members.
 * Shown when no world is hosted yet.
 */
@Composable
private fun StartHostingButton(window: SocialWindowState, group: GroupSummary) {
    TextButton(
        text = "Invite to world",
        onClick = {
            val others = group.members.filterNot { it == ChatIdentity.selfId() }
            window.showWorld(others)
        },
        style = ControlStyle.Primary,
        size = ControlSize.Large,
    )
}
