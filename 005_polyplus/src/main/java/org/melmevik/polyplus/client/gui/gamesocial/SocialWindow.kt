/*
 * Shows the in-game social window as a panel scaled to fit its container and wires it to shared
 * social state. SocialWindow measures the container in pixels, derives a scale from the design
 * size and the configured menu size, and provides a rescaled density so every dp inside grows or
 * shrinks together. It chooses between BlockedWindow and TwoPanes from the connection
 * availability. SelectionEffects keeps the active chat, the selected entry and the window view
 * mutually exclusive, and DetailPane picks the right surface by a fixed priority. State is shared
 * through SocialWindowState fields, SocialChatLink.active, SocialPageState.selected and
 * PartyRepository.party.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.gui.LocalComposerFocus
import org.melmevik.polyplus.client.gui.SocialToastHost
import org.melmevik.polyplus.client.gui.SocialWindowAnimation
import org.melmevik.polyplus.client.gui.trackScreenFocus
import org.melmevik.polyplus.client.gui.usableScale
import org.melmevik.polyplus.client.gui.usableSize
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PlayTogetherHooks
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbysocial.BlockedMessage
import org.melmevik.polyplus.client.gui.lobbysocial.ConversationPane
import org.melmevik.polyplus.client.gui.lobbysocial.FollowSocialChanges
import org.melmevik.polyplus.client.gui.lobbysocial.InboxItem
import org.melmevik.polyplus.client.gui.lobbysocial.LeaderJoinEffect
import org.melmevik.polyplus.client.gui.lobbysocial.LocalSocialLook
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
import org.melmevik.polyplus.client.gui.lobbysocial.FriendDetailPanel
import org.melmevik.polyplus.client.gui.lobbysocial.WorldAction
import org.melmevik.polyplus.client.gui.lobbysocial.inviteItems
import org.melmevik.polyplus.client.gui.lobbysocial.partyMoveItems
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAvailability
import org.melmevik.polyplus.client.gui.lobbysocial.rememberSocialPageState
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.ChatIdentity
import org.melmevik.polyplus.compat.E4mcCompat

/**
 * Both design dimensions divide the container's pixels, so a 1920x1080 container gives min(1.5,
 * 1.5) = 1.5 before the menu size factor.
 */
private const val DESIGN_WIDTH = 1280f // design size
private const val DESIGN_HEIGHT = 720f // design size
/**
 * Keeps small screens legible: an 800x600 container gives min(0.625, 0.833) = 0.625, which is
 * raised to 0.8, times the factor.
 */
private const val MIN_SCALE = 0.80f // design scale floor

private const val LEFT_SHARE = 0.34f

// How often the LAN-hosting state is re-checked.
private const val LAN_POLL_MILLIS = 250L

internal val FullWidth = 1120.dp
internal val FullHeight = 640.dp

internal val WideLeft = 380.dp
internal val NarrowLeft = 300.dp

// Layout canvases, and the minimum each pane fits on.
internal val WideCanvas = 1176.dp
internal val TwoPaneCanvas = 720.dp
internal val ShortCanvas = 520.dp

// The GUI margins the menu is centered inside.
internal val WideMargin = 56.dp
internal val TightMargin = 24.dp

// The chat last open in the window.
internal var lastChat: OpenChat? = null

/** The in-game social window: a panel scaled from the design size and the
 * configured menu size, with the conversation list and a detail pane.
 * [visible] drives its show and hide animation. */
@Composable
fun SocialWindow(
    window: SocialWindowState,
    visible: Boolean,
    onClose: () -> Unit,
) {
    // A new page state per entry into composition; the DisposableEffect below hands it to the
    // window, and its key restarts that effect when the state changes.
    val state = rememberSocialPageState()
    val availability = rememberAvailability()
    // Keyed on both window and state, so swapping either runs onDispose for the old pair before
    // attaching the new one.
    DisposableEffect(window, state) {
        window.page = state
        // Reset open surfaces, then restore the last chat.
        SocialChatLink.close()
        SocialPageState.closeDialog()
        window.restoreOpenChat()
        onDispose {
            // The page is detached before restoring, so restoreOpenChat runs with no page
            // attached.
            window.page = null
            window.restoreOpenChat()
        }
    }
    // Keyed on Unit, so the party and delegations refresh once each time the window enters
    // composition.
    LaunchedEffect(Unit) {
        PartyRepository.refresh()
        ChatIdentity.refreshDelegations()
    }
    // Poll the hosting state.
    LaunchedEffect(window) {
        // Runs until the effect is cancelled, either when window changes or when SocialWindow
        // leaves composition, copying the hosting state about four times a second.
        while (true) {
            window.lanOpen = SocialHosting.lanOpen
            window.publicLink = E4mcCompat.link
            delay(LAN_POLL_MILLIS)
        }
    }
    // Reaching Ready keeps the pages through reconnects.
    var reached by remember { mutableStateOf(false) }
    // Only ever sets reached to true; nothing in this function resets it while the remembered
    // state lives.
    LaunchedEffect(availability) { if (availability == SocialAvailability.Ready) reached = true }
    val reconnecting = availability == SocialAvailability.Connecting
    // Ready never blocks, Connecting blocks only before Ready was first reached, and every other
    // availability blocks even after Ready was reached.
    val blocked = if (reconnecting) !reached else availability != SocialAvailability.Ready

    // Starts at zero, so the first pass falls back to the constraints converted to pixels until
    // onSizeChanged reports real pixels.
    var measured by remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .onSizeChanged { measured = it }
            .trackScreenFocus()
    ) {
        val containerDensity = LocalDensity.current
        // The size this times `scale` equals the container's pixels.
        val widthPx = if (measured.width > 0) measured.width.toFloat() else maxWidth.value * containerDensity.density
        val heightPx = if (measured.height > 0) measured.height.toFloat() else maxHeight.value * containerDensity.density
        // Returning here composes nothing, not even the tap-to-close box, until the size is
        // usable.
        if (!usableSize(widthPx, heightPx)) return@BoxWithConstraints
        // Scale against the design size, never below MIN_SCALE, times the
        // configured menu size.
        val factor = PolyPlusPartyConfig.socialMenuSize.factor
        // With factor 1, a 1024x768 container gives min(0.8, 1.067) = 0.8, which equals the floor.
        // With factor 1.2 both sides become 0.96.
        val scale = maxOf(
            minOf(widthPx / DESIGN_WIDTH, heightPx / DESIGN_HEIGHT) * factor,
            MIN_SCALE * factor,
        )
        // The Density is rebuilt only when scale or font scale changes, and both values pass
        // through usableScale first.
        val scaledDensity = remember(scale, containerDensity.fontScale) {
            Density(usableScale(scale), usableScale(containerDensity.fontScale))
        }
        // Layout works in scaled dp, so the pixel size divided by scale fits exactly, for example
        // 1920 px at scale 1.5 gives 1280 dp.
        val layout = remember(widthPx, heightPx, scale) {
            SocialWindowLayout(
                (widthPx / scale).dp,
                (heightPx / scale).dp,
            )
        }
        // Written on every recomposition of this block, so the window always reflects the current
        // layout's pane mode.
        window.singlePane = layout.singlePane
        // The in-game look, adjusted for single-pane layouts.
        val inGame = remember(layout.singlePane) { SocialLook.inGame.copy(singlePane = layout.singlePane) }
        // Inside this provider every dp is multiplied by the scaled density, and the composer
        // focus comes from the window.
        CompositionLocalProvider(
            LocalDensity provides scaledDensity,
            LocalSocialLook provides inGame,
            LocalComposerFocus provides window.composer,
        ) {
            // Taps that reach this full-size box call onClose; the panel frame has its own tap
            // handler that clears focus instead.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(onClose) { detectTapGestures { onClose() } }
            ) {
                SocialWindowAnimation(visible) {
                    val source = state.source
                    // A fresh snapshot is taken whenever the animated content recomposes, and both
                    // branches read it.
                    val snapshot = source.snapshot()
                    // The blocked branch skips FollowSocialChanges and SelectionEffects, so no
                    // cross-pane rules run while social is unavailable.
                    if (blocked) {
                        BlockedWindow(window, layout, availability, state, snapshot, onClose)
                    } else {
                        FollowSocialChanges(state, snapshot)
                        SelectionEffects(window, state)
                        TwoPanes(window, layout, state, snapshot, reconnecting, onClose)
                    }
                    // Uses the same offset and size as the panel frame, so toasts align to the
                    // panel's top-end corner rather than the screen's.
                    Box(
                        Modifier
                            .offset(layout.x, layout.y)
                            .size(layout.width, layout.height)
                    ) {
                        SocialToastHost(alignment = Alignment.TopEnd, inGame = true)
                    }
                    // The dialog host and the play-together and leader-join hooks are composed in
                    // both branches.
                    SocialDialogHost(state)
                    PlayTogetherHooks(WindowHost)
                    LeaderJoinEffect(WindowHost)
                }
            }
        }
    }
}

/** Cross-pane behavior of the conversation list: opening one view closes the
 * others, and leaving a party closes the party view. */
@Composable
private fun SelectionEffects(window: SocialWindowState, state: SocialPageState) {
    // Each value below keys one effect, so each rule fires only when its own input changes.
    val active = SocialChatLink.active
    val selected = state.selected
    val party by PartyRepository.party.collectAsState()
    val inParty = party != null
    LaunchedEffect(active) {
        // A null active chat does nothing, so closing a chat leaves the selection and view as they
        // are.
        if (active != null) {
            state.selected = null
            window.blockedOpen = false
            // A party view survives when it is this conversation's party.
            if (PartyRepository.party.value?.chatGroupId != active.id) window.view = null
        }
    }
    LaunchedEffect(selected) {
        // Selecting a friend closes the chat, the blocked list and any view, which mirrors the
        // rule above in the other direction.
        if (selected != null) {
            SocialChatLink.close()
            window.blockedOpen = false
            window.view = null
        }
    }
    LaunchedEffect(inParty) {
        // Also fires on first composition, so a Party view left open while not in a party is
        // closed at once.
        if (!inParty && window.view == WindowView.Party) window.closeParty()
    }
}

/** The window frame: the plain panel pinned to the resolved geometry; a tap
 * on it clears focus. */
@Composable
private fun Modifier.windowFrame(layout: SocialWindowLayout): Modifier {
    // The focus manager is the pointerInput key, so the tap handler restarts if it changes.
    val clear = LocalFocusManager.current
    return this
        .offset(layout.x, layout.y)
        .width(layout.width)
        .height(layout.height)
        .panel()
        .pointerInput(clear) { detectTapGestures { clear.clearFocus() } }
}

/** The panel while social is unavailable: the self header, then the world
 * view when one is open, else the blocked message. */
@Composable
private fun BlockedWindow(
    window: SocialWindowState,
    layout: SocialWindowLayout,
    availability: SocialAvailability,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    onClose: () -> Unit,
) {
    Column(Modifier.windowFrame(layout), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SelfHeader(
            state,
            snapshot,
            false,
            onClose,
            Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp),
        )
        // Inside the Column, weight(1f) gives the pane all height left after the header.
        val fill = Modifier
            .fillMaxWidth()
            .weight(1f)
        // Declined availability always shows the blocked message, even when the World view is
        // open.
        if (window.view == WindowView.World && availability != SocialAvailability.Declined) {
            WorldPane(window, state, snapshot, fill, false)
        } else {
            BlockedMessage(availability, state.source, onClose, fill)
        }
    }
}

/** The connected panel: the conversation list on the left and the detail
 * pane beside it; single-pane layouts show one pane at a time. */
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
    // True whenever the right side has something to show beyond the overview.
    val extendedView = detail != null || window.blockedOpen || window.view != null
    // The card tray: server invites first, then the local party's move offers.
    val invites = inviteItems(snapshot, state.source) + partyMoveItems()
    Row(Modifier.windowFrame(layout), verticalAlignment = Alignment.Top) {
        // Two-pane layouts always show the list; single-pane layouts hide it while a detail, the
        // blocked list or a view is open.
        if (!(layout.singlePane && extendedView)) {
            LeftPane(
                window, state, snapshot, invites, reconnecting, onClose,
                Modifier
                    .width(layout.left)
                    .fillMaxHeight(),
            )
        }
        // A single-pane layout with nothing extended shows only the list, with no divider or
        // detail pane.
        if (layout.singlePane) {
            if (extendedView) {
                DetailPane(
                    window, layout, state, snapshot, detail, invites, reconnecting, Modifier.fillMaxSize(),
                )
            }
        } else {
            Divider(vertical = true)
            DetailPane(
                window, layout, state, snapshot, detail, invites, reconnecting,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
    }
}

/** What the right surface shows: voice, party, world, blocked list, a friend,
 * a conversation, or the overview, in that order. */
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
    // Copied into a local val so the null check below can smart-cast it to a non-null party.
    val party = current
    // The first matching branch wins; for example a Party view with no current party falls through
    // to the blocked list, the detail or the overview.
    when {
        window.view == WindowView.Voice -> VoicePane(window, modifier)
        window.view == WindowView.Party && party != null -> PartyPane(
            window, WindowHost, state, snapshot, party, reconnecting, modifier,
        )
        window.view == WindowView.World -> WorldPane(window, state, snapshot, modifier)
        window.blockedOpen -> Column(modifier, verticalArrangement = Arrangement.Top) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Its weight pushes the close button to the row's end.
                PanelTitle("Blocked", Modifier.weight(1f))
                IconButton(
                    iconResId = "close",
                    contentDescription = "Close",
                    onClick = { window.blockedOpen = false },
                    modifier = Modifier.size(34.dp),
                    tooltipPlacement = TooltipPlacement.BelowStart,
                    tint = PolyTheme.current.textColor,
                )
            }
            // Separates the 64 dp title row from the list, which takes the remaining height.
            Divider()
            BlockedList(
                state,
                snapshot,
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
        detail is SocialDetail.Friend -> FriendDetailPanel(state, snapshot, detail.person, modifier)
        detail is SocialDetail.Conversation -> ConversationPane(
            state,
            detail.chat,
            detail.thread,
            modifier,
            subtitle = memberLine(detail.thread),
            status = if (reconnecting) "Reconnecting" else null,
            action = { HeaderAction(window, state, snapshot, detail.thread, it) },
            closeButton = {
                if (!layout.singlePane) {
                    IconButton(
                        iconResId = "close",
                        contentDescription = "Close chat",
                        onClick = { SocialChatLink.close() },
                        modifier = Modifier.size(34.dp),
                        tooltipPlacement = TooltipPlacement.BelowStart,
                        tint = PolyTheme.current.textColor,
                    )
                }
            },
        )
        else -> {
            // Shown only when no view, blocked list or detail is open; its voice callback switches
            // the window to the Voice view.
            val host = WindowHost
            OverviewPane(host, state, snapshot, invites, onOpenVoice = window::showVoice, modifier = modifier)
        }
    }
}

/** "N members · K online", counting the viewer. */
private fun memberLine(thread: SocialThread): String? {
    // One-to-one threads get no subtitle.
    if (!thread.group) return null
    // Both counts add one for the viewer, who is taken as online. For example, three other people
    // with one online give "4 members · 2 online".
    val total = thread.people.size + 1
    val online = thread.people.count { it.online } + 1
    return "$total members · $online online"
}

/** The conversation header action: the friend's world action while hosting,
 * starting to host in singleplayer, a party invite for an online friend, or
 * a group world invite while hosting. */
@Composable
private fun RowScope.HeaderAction(
    window: SocialWindowState,
    state: SocialPageState,
    snapshot: SocialSnapshot,
    thread: SocialThread,
    group: GroupSummary,
) {
    // A friend exists only for a non-group thread with exactly one other person; otherwise this is
    // null.
    val friend = thread.people.singleOrNull().takeUnless { thread.group }
    when {
        friend != null && snapshot.hosting != null -> WorldAction(state, snapshot, friend, inHeader = true)
        // Checked before the online-friend case, so in singleplayer without hosting even an online
        // friend gets the hosting button.
        snapshot.hosting == null && SocialHosting.singleplayer ->
            // In singleplayer, hosting starts from here.
            StartHostingButton(window, group)
        friend != null && friend.online -> PartyInvitePrompt(friend.id, inHeader = true)
        // Reached only for group threads or offline friends while hosting.
        snapshot.hosting != null -> InviteGroupButton(group)
    }
}

/** Invites the whole group to the hosted world. */
@Composable
private fun InviteGroupButton(group: GroupSummary) {
    TextButton(
        text = "Invite to world",
        onClick = { SocialHosting.inviteGroup(group, ChatIdentity.selfId()) },
        modifier = Modifier,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
    )
}

/** Opens the world view with the group's other members pre-selected. */
@Composable
private fun StartHostingButton(window: SocialWindowState, group: GroupSummary) {
    TextButton(
        text = "Invite to world",
        onClick = {
            val preselected = group.members.filterNot { it == ChatIdentity.selfId() }
            window.showWorld(preselected)
        },
        modifier = Modifier,
        style = ControlStyle.Primary,
        size = ControlSize.Large,
    )
}
