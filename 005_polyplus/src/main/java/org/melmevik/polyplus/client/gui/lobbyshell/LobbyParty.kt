package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.draw.clip
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.party.PartyRepository
import androidx.compose.foundation.layout.widthIn
import org.melmevik.design.ui.components.AnchoredPopupButton
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.rememberHoverState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.PresenceDot
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyVoice
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.remember
import org.melmevik.polyplus.client.gui.ThemedIcon
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.components.EscapeCloses
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import org.melmevik.design.ui.components.HoverState
import org.melmevik.design.ui.components.control
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import androidx.compose.foundation.layout.IntrinsicSize
import org.melmevik.design.ui.components.contextMenu
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopoverContent
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.partyPopoverWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.controllerAction
import org.melmevik.compose.host.controller.focusWhenShown
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.SessionInvite

/*
 * Lays out a party's members as one row that fits a given width. PartyRoster turns the party into
 * cells with partyCells and picks the first RosterTier whose span for that many cells fits. If
 * even the fallback tier is too wide, it keeps only as many cells as fit beside a reserved "+N"
 * count. Each kept cell is drawn by PartyEntry using the chosen tier.
 */

internal val EntryHead = 30.dp

// Width reserved for the "+N" overflow count
private val OverflowWidth = 32.dp

// Size of the invite tag
private val TagInviteSize = 22.dp

// Height of one seat
private val SeatHeight = 60.dp

// Gap between the entry and the popups
private val PartyPopupGap = 14.dp

// Most invite cards shown at once
private const val MAX_INVITE_CARDS = 3

// Margin around the invite card stack
private val CardStackMargin = 24.dp

// Minimum height of the invite card stack
private val CardStackMinHeight = 96.dp

// Icon for leaving
private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

// Icon for warnings
private const val WARNING = "alert-circle"

// The party's members in a row; overflow collapses to "+N"
@Composable
fun PartyRoster(
    host: SocialHost,
    party: Party,
    width: Dp,
) {
    val cells = partyCells(party)
    // First tier whose full span fits the width, falling back to heads
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width } ?: RosterTier.Heads
    // One cell's width plus the gap after it, the unit used to count how many cells fit.
    val slot = tier.width + tier.gap
    // Checked again because the Heads fallback may itself be too wide.
    val shown = if (tier.span(cells.size) <= width) {
        cells
    } else {
        // Example: width 200dp, tier width 40dp and gap 8dp give a slot of 48dp, and (200 - 32 +
        // 8) / 48 = 3.67, so 3 cells are kept. At least one cell is always kept, even when none
        // fits.
        cells.take(((width - OverflowWidth + tier.gap) / slot).toInt().coerceAtLeast(1))
    }
    // Centre the visible span vertically
    Row(
        modifier = Modifier.centerVerticallyExact(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
    ) {
        // Keying by cell id keeps each entry's composition state with its member when the list
        // changes.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        // Only true when cells were dropped; the text shows how many are hidden.
        if (shown.size < cells.size) {
            Text(
                "+${cells.size - shown.size}",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Renders a party as a grid of seats. partyCells turns the Party into cells, and a null may be
 * appended to stand for the invite slot. The list is then chunked into rows of columns items. Each
 * row gives its children equal weights, so every seat has the same width whatever its content.
 */

// Lays out the party's seats in rows of a given column count, draws an invite seat for
// a free slot, and fills occupied slots with a party entry.
@Composable
fun PartySeats(host: SocialHost, party: Party, columns: Int, inviteSeat: Boolean = false) {
    val cells = partyCells(party)
    // Leave one free seat for an invite when the last row has room.
    val seats = if (inviteSeat && PartyRepository.canInvite(party) && cells.size % columns != 0) cells + null else cells
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        seats.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { cell ->
                    if (cell == null) {
                        InviteSeat(party, Modifier.weight(1f))
                    } else {
                        // Keying by id keeps each member's composition state with that member when
                        // the roster reorders.
                        key(cell.id) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(socialFieldShape)
                                    .background(socialControlBackground)
                                    .padding(10.dp),
                            ) {
                                PartyEntry(host, party, cell, RosterTier.Full, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
                // Pads a short last row with weighted spacers so its seats stay column-width. With
                // 4 seats and 3 columns, the last row gets 2 spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/*
 * Builds two party-roster tiles, each a button that toggles a popup opening above its start edge
 * with no gap. The invite tile passes its hover state to the trigger and its toggle into the
 * invite body. A member tile also hands its trigger the spoken label, the tier and a compact flag,
 * and gives its body a close callback.
 */

/** Gap between a tile and the popup anchored above it. */
private val PartyPopupGap_3 = 0.dp

/**
 * Invite tile for an empty party seat; its popup body closes itself through the toggle it
 * receives.
 */
@Composable
private fun InviteSeat(party: Party, modifier: Modifier) {
    val hover = rememberHoverState()
    AnchoredPopupButton(
        contentDescription = "Invite to party",
        trigger = { z, toggle, m -> inviteSeatPopup(hover, z, toggle, m) },
        modifier = modifier,
        placement = Placement.AboveStart,
        gap = PartyPopupGap_3,
    ) { toggle ->
        inviteSeatBody(party, toggle)
    }
}

// A party member's tile, labelled with the name, the leader flag and the detail,
// with a popup anchored above it.
@Composable
private fun PartyEntry(host: SocialHost, party: Party, cell: PartyCell, tier: RosterTier, modifier: Modifier = Modifier.widthIn(max = tier.width)) {
    // Compact layout is chosen only for the Compact tier.
    val compact = tier == RosterTier.Compact
    val hover = rememberHoverState()
    // For example, leader "Alex" with detail "online" reads "Alex, leader, online".
    val label = if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}"

    // The width-capped modifier is passed to the trigger renderer instead of to the button itself.
    AnchoredPopupButton(
        contentDescription = label,
        trigger = { z, toggle, m -> partyEntryPopup(modifier, hover, host, party, cell, label, compact, tier, z, toggle, m) },
        placement = Placement.AboveStart,
        gap = PartyPopupGap_3,
    ) { close ->
        partyEntryBody(host, party, cell, close)
    }
}

/*
 * Turns a PartyCell's flags into a head picture seeded from the cell id, with one bottom-end
 * overlay picked by the muted flag and then by online state.
 */

// Draws the head of one party cell: the player's avatar with a speaking border,
// a muted badge, or an online presence dot.
@Composable private fun EntryHead(cell: PartyCell, modifier: Modifier) = Box(modifier) {
    // The border and the head use the same headShape(EntryHead), so the outline follows the head's
    // edge; a cell that is not speaking adds an empty Modifier.
    PlayerHead(
        uuid = cell.id.seedOf(),
        size = EntryHead,
        modifier = Modifier.then(
            if (cell.speaking) Modifier.border(
                1.dp,
                socialSuccessColor,
                headShape(EntryHead),
            ) else Modifier,
        ),
        shape = headShape(EntryHead),
    )
    // Muted takes precedence, so a muted cell shows only the badge and never the presence dot.
    if (cell.muted) {
        // The 16dp badge is shifted 4dp past the bottom-end corner so it overhangs the head, with
        // its 11dp icon centred.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(4.dp, 4.dp)
                .size(16.dp)
                .clip(PolyTheme.shape(5.dp))
                .background(PolyTheme.current.popupBackground),
            contentAlignment = Alignment.Center,
        ) { LobbyIcon("microphone-off-01", socialDangerText, 11.dp) }
    } else {
        // The player's own cell always counts as online; a null member counts as offline, since
        // null == true is false.
        val online = if (cell.self) true else cell.member?.online == true
        // The smaller 10dp dot is shifted only 3dp past the same corner.
        PresenceDot(
            online = online,
            size = 10.dp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(3.dp, 3.dp),
            cutoutColor = PolyTheme.current.componentBackground,
        )
    }
}

/*
 * Compose pieces for the party area of the lobby shell. PartyControls centres PartyActions
 * vertically and places the invite cards after it, while PartyActions builds one row from the
 * party's voice setting. A null party is passed unchanged to the voice and party buttons.
 */

/** The party actions, vertically centred, followed by the pending invite cards. */
@Composable
fun PartyControls(host: SocialHost, party: Party?) {
    Box(Modifier.centerVerticallyExact()) {
        // No onVoice is given here, so the party buttons receive null.
        PartyActions(party)
    }
    PartyInviteCards(host)
}

/**
 * The party action row for [party]: a "Proximity" label when the party uses proximity
 * voice, then the voice buttons and the party buttons. [onVoice] is passed on to the
 * party buttons.
 */
@Composable
fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    // Children sit 6dp apart, and the label's 4dp end padding widens its gap to the voice buttons
    // to 10dp.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null party or null settings makes this compare null with Proximity, so the label shows
        // only for an actual Proximity mode.
        val voicePill = party?.settings?.voiceMode == PartyVoiceMode.Proximity
        if (voicePill) {
            Text(
                "Proximity",
                modifier = Modifier.padding(end = 4.dp),
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice)
    }
}

/** Nav icon button that leaves the current voice channel. */
@Composable
fun LeaveVoiceButton() {
    // PartyVoice.leave is passed as a function reference, so it runs on each click rather than
    // during composition.
    NavIconButton("assets/polyplus/mainmenu/log-out-04.svg", "Leave voice", onClick = PartyVoice::leave)
}

/*
 * Builds a row of party voice controls from the state that PartyVoice.ui holds, and clicks call
 * back into PartyVoice.
 */

// Voice controls for the party view: mute, deafen and leave while in voice, otherwise a join button.
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // collectAsState subscribes to PartyVoice.ui, so each new state it emits recomposes this row
    // with the latest mute, deafen and talking flags.
    val ui by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A party is required as well as inVoice, so a null party shows nothing even while voice
        // is active.
        if (party != null && ui.inVoice) {
            // The notice button appears when the mic is blocked or silent; a null notice becomes
            // an empty string, and blocked tells it which case applies.
            if (ui.micBlocked || ui.micSilent) MicBlockedButton(ui.blockedNotice ?: "", blocked = ui.micBlocked)
            NavIconButton(
                if (ui.muted) "assets/polyplus/mainmenu/microphone-off-01.svg" else "assets/polyplus/mainmenu/microphone-01.svg",
                if (ui.muted) "Unmute" else "Mute", onClick = PartyVoice::toggleMute,
                tint = when {
                    // Muted is checked first, so a muted user who is still talking gets the danger
                    // tint; Color.Unspecified leaves the default tint.
                    ui.muted -> socialDangerColor
                    ui.talking -> socialSuccessColor
                    else -> Color.Unspecified
                }
            )
            NavIconButton(
                if (ui.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg" else "assets/polyplus/mainmenu/headphones-02.svg",
                if (ui.deafened) "Undeafen" else "Deafen", onClick = PartyVoice::toggleDeafen,
                tint = if (ui.deafened) socialDangerColor else Color.Unspecified
            )
            // Callers pass leave = false to leave out the leave button; it is shown by default.
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            // Join is offered only when voiceAvailable() returns true; otherwise the row stays
            // empty.
            TextButton(
                "Join voice", "assets/polyplus/mainmenu/microphone-01.svg",
                onClick = PartyVoice::join, style = ControlStyle.Secondary, size = ControlSize.Large
            )
        }
    }
}

/*
 * Builds the lobby's party controls: a row with an invite button, plus a party menu button once a
 * party exists. The invite popup is checked against PartyRepository.canInvite before it is drawn
 * and again whenever its address panel calls back, so it closes itself once inviting stops being
 * allowed. A warning popup shows a notice that can be copied.
 */

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        InviteButton(party)
        // The menu needs a party, so with no party the row shows only the invite button; onVoice
        // is passed through unchanged.
        if (party != null) PartyMenuButton(party, onVoice)
    }
}

@Composable
private fun MicBlockedButton(notice: String, blocked: Boolean) {
    val warning = if (blocked) "Can't talk" else "No sound yet"
    PartyPopupButton("alert-circle", warning, socialDangerColor) { close ->
        PartyPopupBody {
            Column(modifier = Modifier.width(216.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(warning, color = socialDangerColor, fontFamily = OpenRuneTypeface(OpenRuneSize.XS), modifier = Modifier.fillMaxWidth())
                Text(notice, color = Color(0xFFD8DFEA), fontSize = 10.sp, lineHeight = 14.sp, modifier = Modifier.fillMaxWidth())
                // A blank notice copies the warning text instead, and a finished copy closes the
                // popup.
                CopyIconButton(notice.ifBlank { warning }, "Copy notice", onCopied = close)
            }
        }
    }
}

@Composable
fun InviteButton(party: Party?) {
    // Emits nothing when inviting is not allowed, and party may be null here.
    if (!PartyRepository.canInvite(party)) return
    PartyPopupButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite to party") { close ->
        PartyPopupBody {
            PartyInviteAddressPanel(party) {
                // Checks again after the panel acts, closing the popup once the party can no
                // longer invite.
                if (!PartyRepository.canInvite(party)) close()
            }
        }
    }
}

/*
 * Renders the lobby's party controls: a per-player invite control and the trigger that opens the
 * party menu popup. SceneTagInvite reads PartyRepository's party and outgoing-invite flows as
 * Compose state, so it recomposes whenever either changes. It matches players with
 * PartyRepository.samePlayer instead of plain string equality. The menu button goes through
 * PartyPopupButton, which wraps AnchoredPopupButton and hands each popup's content a close
 * callback.
 */

/**
 * Invite control for a player tag: hidden when the player is already in the party or the party can't
 * invite, an "Invited" marker when an outgoing invite to the player is pending, otherwise an invite button.
 */
@Composable
fun SceneTagInvite(player: String) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null below,
    // which a delegated property does not allow.
    val current = party
    // With no party at all, both the membership and permission checks are skipped, and the control
    // falls through to the pending-invite check.
    if (current != null) {
        if (current.members.any { PartyRepository.samePlayer(it.player, player) } || !PartyRepository.canInvite(current)) {
            return
        }
    }
    // A pending outgoing invite takes priority over the button, so the same player cannot be
    // invited twice from this tag.
    if (outgoing.any { PartyRepository.samePlayer(it.recipient, player) }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ThemedIcon("check-circle", socialSuccessColor, 14.dp)
            Text(
                "Invited",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    } else {
        // remember(player) keeps one click lambda across recompositions and rebuilds it only when
        // the player changes.
        NavIconButton(
            "assets/polyplus/mainmenu/user-plus-01.svg",
            "Invite to party",
            remember(player) { { PartyRepository.invite(player) } },
            size = TagInviteSize
        )
    }
}

/** The overflow button that opens the party menu. */
@Composable
private fun PartyMenuButton(
    party: Party,
    onVoice: (() -> Unit)?,
) {
    // The popup's close callback is passed into the menu content so a menu action can dismiss the
    // popup itself.
    PartyPopupButton(
        icon = "assets/polyplus/mainmenu/dots-vertical.svg",
        contentDescription = "Party"
    ) { close -> partyMenuButtonContent(party, onVoice, close) }
}

/**
 * Shared shell for the party popup triggers: an icon button whose popup appears above its end edge,
 * separated by [PartyPopupGap].
 */
@Composable
private fun PartyPopupButton(
    icon: String,
    contentDescription: String,
    tint: Color = Color.Unspecified,
    content: @Composable (close: () -> Unit) -> Unit
) = AnchoredPopupButton(
    trigger = { open, toggle, triggerModifier -> partyPopupButtonTrigger(icon, contentDescription, tint, open, toggle, triggerModifier) },
    placement = Placement.AboveEnd,
    gap = PartyPopupGap,
    content = content,
    contentDescription = contentDescription
)

/*
 * Renders a popup stack of party cards above an anchor, pulling invites, a hosted world, a rejoin
 * candidate, pending join requests and the follow card from shared party state. The popup's
 * position object reports the free space above the anchor, and that measurement caps the stack's
 * height. A responding flag makes the popup focusable. Escape, a dismiss request or leaving
 * controller input clears that flag.
 */

/** Stack of party cards (join requests, the leader's hosted world, a rejoin prompt and incoming invites)
 *  shown in a popup above its anchor. Draws nothing when there is no card to show. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PartyInviteCards(host: SocialHost) {
    val invites by PartyRepository.incomingInvites.collectAsState()
    // A dismissed hosted world counts as absent, so it neither gets a card nor hides the rejoin
    // prompt for its session.
    val hosted = leaderHostedWorld()?.takeUnless { it.dismissed }
    // The hosted world already has its own card, so no rejoin prompt for the same session.
    val rejoin = rejoinableWorld()?.takeUnless { hosted?.sessionId == it.sessionId }
    val requests = HostJoinRequests.pending
    // Returning before any remember call means the responding, hover and space state are forgotten
    // when the stack empties, so a later stack starts fresh.
    if (invites.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) return

    // Only the last three entries of each list are shown; with five pending requests, the third
    // through fifth appear.
    val shownRequests = requests.takeLast(3)
    val shownInvites = invites.takeLast(3)
    var responding by remember { mutableStateOf(false) }
    var inside by remember { mutableStateOf(false) }
    val controller = Controllers.isActive()
    // Reruns whenever controller mode flips; leaving it drops responding so the popup stops taking
    // focus.
    LaunchedEffect(controller) {
        if (!controller) responding = false
    }
    if (responding) {
        EscapeCloses { responding = false }
    }

    var space by remember { mutableStateOf<Int?>(null) }
    val above = rememberAbove(true)
    // Rebuilt only when the side changes; its callback writes the measured space into state, which
    // recomputes the height cap.
    val position = remember(above) { SpaceTrackingPosition(above) { space = it } }
    val density = LocalDensity.current
    // Room left above the anchor, less a margin, but never below the minimum stack height.
    val maxHeight = space?.let { with(density) { (it.toDp() - CardStackMargin_9).coerceAtLeast(CardStackMinHeight_9) } }

    Popup(position, { responding = false }, PopupProperties(focusable = responding)) {
        Column(
            Modifier
                .heightIn(max = maxHeight ?: Dp.Unspecified)
                .verticalScroll(rememberScrollState())
                .controllerAction(ControllerButton.Y, "Respond", !responding, false) { responding = true }
                .onFocusChanged { inside = it.hasFocus }
                .focusWhenShown(responding && !inside)
                .onPointerEvent(PointerEventType.Enter) { inside = true }
                .onPointerEvent(PointerEventType.Exit) { inside = false },
        ) {
            shownRequests.forEach { HostJoinRequestCard(host, it) }
            hosted?.let { HostedWorldCard(host, it) }
            LeaderFollow.card?.let { LeaderFollowCard(host, it) }
            rejoin?.let { RejoinPrompt(host, it) }
            // Invite cards get true only while responding and the pointer is over the stack.
            shownInvites.forEach { PartyInviteCard(host, it, responding && inside) }
        }
    }
}

// ── Sizing ─────────────────────────────────────────────────────────────────────────────────────────

private val CardStackMargin_9 = 12.dp

private val CardStackMinHeight_9 = 48.dp

/**
 * Operate mode — the player is in a party, driving it: a header over a column
 * of full-width seat rows and a link-and-leave row.
 */
@Composable
fun LobbyPartyOperate(
  party: Party,
  members: List<Party.ProfileResponse>,
  onLeave: () -> Unit,
) {
  val copyLabel = UiStrings.say("Copy profile link")
  // When no user is signed in the left side is null, so this is false against any non-null host
  // uuid; it decides both the button label and whether leaving also navigates away.
  val isHost = PolyPlus.user?.uuid == party.host.uuid
  // Compares the member count with the cap, e.g. 2 members with maxPlayers 4 gives true and 4 with
  // 4 gives false; only the fallback seat list and counts below use it.
  val hasOpenSlot = members.size < party.maxPlayers
  // Lobby-provided slots when present, else a host seat plus one open or locked seat.
  val slots = party.slots ?: listOf(
    Party.Slot(0, Party.SlotType.Host),
    Party.Slot(1, if (hasOpenSlot) Party.SlotType.Open else Party.SlotType.Locked),
  )
  // How full the party is. Lobby data when present, else members-vs-open-seats.
  val occupied = party.slots?.count { it.type == Party.SlotType.Occupied } ?: members.size
  // Without lobby slots this is at most 1, because the fallback list has only one seat after the
  // host seat.
  val openSeats = party.slots?.count { it.type == Party.SlotType.Open } ?: if (hasOpenSlot) 1 else 0
  // For example, lobby slots with two Occupied and one Open give 3, and the fallback with 2
  // members and a free seat also gives 3. Invited and Locked seats are never counted.
  val capacity = occupied + openSeats
  Column(Modifier.fillMaxSize()) {
    val cx = LocalPaneContext.current
    SubInner(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth().padding(horizontal = 6.dp)) {
      PartointroStack(partyOperateIntroSlots(party), Modifier.fillMaxWidth())
    }
    PartyListHeader(occupied, openSeats)
    Content(Modifier.fillMaxSize()) {
      BoundedContent()
      Column(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth(), spacedBy = 5.dp) {
        // Rows follow the order of the slot list as given; slot.index is only used for captions
        // and is never used for sorting.
        for (slot in slots) {
          when (slot.type) {
            // Uses the first entry of members and falls back to party.host only when members is
            // empty.
            Party.SlotType.Host -> MemberSeat(
              member = members.firstOrNull() ?: party.host,
              kind = PartyRowKind.Host,
              subtitle = party.server?.name,
            )

            Party.SlotType.Occupied -> {
              // The member is matched by uuid, and the first match wins if the same uuid appears
              // more than once.
              val matched = slot.playerUuid?.let { want -> members.firstOrNull { it.uuid == want } }
              if (matched != null) {
                MemberSeat(
                  member = matched,
                  kind = PartyRowKind.Behind,
                  subtitle = appState.relationships.nickOf(matched.uuid),
                )
              } else if (slot.playerUuid != null) {
                // This branch is reached only when playerUuid is non-null but no member carries
                // it, so the uuid can be passed as a non-null String.
                MissingMemberSeat(slot.playerUuid, slot.index)
              } else {
                // Occupied seat with no member record to resolve it. Shown so
                // the lobby's count matches the rows listed.
                UnknownMemberSeat(slot.index)
              }
            }

            // The uuid is passed as it stands and may be null here.
            Party.SlotType.Invited -> InvitedSeat(slot.index, slot.playerUuid)
            Party.SlotType.Open -> InviteSeat_10(party, Modifier)
            // slot.index is zero-based, so index 0 is shown as "Slot 1".
            Party.SlotType.Locked -> PartyRow(
              kind = PartyRowKind.Locked,
              title = "Slot ${slot.index + 1} locked",
              caption = "Slot ${slot.index + 1}",
            )
          }
          // A divider follows every row except the host row, including the last row in the list.
          if (slot.type != Party.SlotType.Host) HorizontalDivider()
        }
      }
      Column(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth(), spacedBy = 5.dp) {
        PolyButton(copyLabel, PolyButtonStyle.Secondary, size = PolyButtonSize.Sm, modifier = Modifier.fillMaxWidth()) {}
        // Host disbands (takes the lobby down); members leave.
        PolyButton(if (isHost) "Disband lobby" else "Leave", PolyButtonStyle.Danger, size = PolyButtonSize.Sm, modifier = Modifier.fillMaxWidth(), gilt = isHost) {
          // Only the host navigates back to the hub, and this happens before onLeave runs; members
          // only get the onLeave call.
          if (isHost) appState.playMenuOrGo(NavDestination.BackToHub)
          onLeave()
        }
      }
    }
  }
}

/**
 * A party row rendered from a [Party.Slot] when the lobby's occupied-seat count
 * has no matching roster member to resolve, muted and non-interactive so every
 * occupied slot still shows.
 */
@Composable
private fun UnknownMemberSeat(slotIndex: Int) {
  // The caption shows the slot 1-based, matching the locked-seat rows.
  PartyRow(
    kind = PartyRowKind.Behind,
    title = "Player",
    caption = "Slot ${slotIndex + 1} · waiting on roster",
  )
}

/**
 * An occupied seat whose [uuid] names someone who isn't in the lobby's
 * `members` list. Renders a caution row with the short uuid.
 */
@Composable
private fun MissingMemberSeat(uuid: String, slotIndex: Int) {
  // take(8) keeps the first eight characters and leaves shorter strings whole, so the title never
  // throws on a short uuid.
  PartyRow(
    kind = PartyRowKind.Caution,
    title = "Occupied by ${uuid.take(8)}",
    caption = "Slot ${slotIndex + 1} · member not in roster",
  )
}

/** Party roster header: count plus open seats, over a hairline. */
@Composable
private fun PartyListHeader(occupied: Int, open: Int) {
  val theme = PolyTheme.current
  val cx = LocalPaneContext.current
  SubInner(Modifier.widthIn(max = cx.frameMax ?: 560.dp).fillMaxWidth().padding(horizontal = 6.dp)) {
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp), spacedBy = 5.dp) {
      HorizontalDivider()
      Row(verticalAlignment = Alignment.CenterVertically) {
        Label("${occupied.localize("slot")} filled", color = theme.mutedText)
        // The open-seat label and its spacer are left out entirely when there are no open seats,
        // rather than showing "0".
        if (open > 0) {
          Spacer(Modifier.width(6.dp))
          Label("· ${open.localize("open slot")}", color = theme.sageText)
        }
      }
      HorizontalDivider()
    }
  }
}

/**
 * Row for an open slot you can invite into. A full-width [control] in the same
 * shape as a [PartyRow]; activating it opens the invite picker.
 */
@Composable
private fun InviteSeat_10(party: Party, modifier: Modifier) {
  // The same state drives both the frame highlight and the hoverable modifier, so the highlight
  // follows the pointer over the whole row.
  val hover: HoverState = rememberHoverState()
  // The trigger's toggle opens and closes the popover, and the content lambda below is the popover
  // body.
  Popover(
    modifier = modifier,
    trigger = { _, toggle, triggerModifier ->
      Row(
        Modifier.fillMaxWidth().then(triggerModifier).height(SeatHeight)
          .rowFrame(false, hover.hovered, socialFieldShape)
          .border(1.dp, socialBorderColor, socialFieldShape)
          .hoverable(hover.interactionSource)
          .control("Invite to party", toggle),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Icon-first to match the roster rows, colored neutral since it offers an action.
        ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", PolyTheme.current.mutedText, 16.dp)
        // Single-line with ellipsis so a long label cannot grow the row past SeatHeight.
        Text(
          "Invite",
          color = PolyTheme.current.mutedText,
          style = PolyTheme.current.typography.body,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
        )
      }
    },
  ) {
    // The picker receives the whole party rather than only this slot, so it is not tied to a
    // particular seat index.
    InvitePicker(party)
  }
}

/*
 * Renders a single party member as a row in the lobby party list. The row is built inside the
 * content slot of socialControl. The caller's modifier, hover state and label feed into it. The
 * roster tier and the compact switch decide how much text appears next to the member's head. Both
 * the context menu and the hover behaviour are keyed to the member's PartyCell, with its party and
 * host.
 */

// Draws one row of the party list: the member's head, plus name and detail text unless only heads are shown.
@Composable
private fun PartyEntry(
    party: Party,
    cell: PartyCell,
    host: SocialHost,
    label: String,
    compact: Boolean,
    tier: RosterTier,
    flag: Boolean,
    hover: HoverState,
    modifier: Modifier,
) {
    // The Row applies the triggerModifier and toggle that socialControl hands to its content
    // lambda, so activating the row runs that toggle under the same label. The context menu
    // builder is remembered with host, party and cell as keys, so it is rebuilt only when one of
    // those changes. Items spread 6dp apart in compact mode and 8dp otherwise.
    socialControl(modifier, label, null, hover, false, false, { }, { toggle, triggerModifier ->
        Row(
            modifier = modifier
                .then(triggerModifier)
                .height(IntrinsicSize.Max)
                .rowFrame(false, hover.hovered, PolyTheme.shape(8.dp))
                .contextMenu(menuItems = remember(host, party, cell) { { memberMenuItems(host, party, cell) } })
                .hoverable(hover.interactionSource)
                .then(socialHover(cell.name))
                .control(label, toggle, shape = PolyTheme.shape(8.dp)),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The head is drawn in every tier, so a RosterTier.Heads row still shows something.
            EntryHead(cell, Modifier.centerVerticallyExact())

            // Only RosterTier.Heads drops the text column. Every other tier gets the name, and
            // gets the detail too when not compact.
            if (tier != RosterTier.Heads) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The name uses the success colour while cell.speaking is true, and the
                    // primary colour otherwise. It is limited to one unwrapped line that ends in
                    // an ellipsis, at 12sp when compact and 14sp otherwise.
                    Text(
                        cell.name,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = PolyTheme.current.typography.body.copy(
                            fontSize = if (compact) 12.sp else 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    // A compact row shows only the name line and skips the detail caption.
                    if (!compact) {
                        // For a leader, the detail gets a prefix: a detail of "Lobby" becomes
                        // "Leader · Lobby". Members who are not leaders show cell.detail
                        // unchanged.
                        Text(
                            if (cell.leader) "Leader · ${cell.detail}" else cell.detail,
                            color = PolyTheme.current.mutedText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = PolyTheme.current.typography.caption,
                        )
                    }
                }
            }

        }
    }, { }, extra = Modifier, shape = PolyTheme.shape(8.dp), providerLogo = null)

}

/*
 * Builds the popup bodies for a lobby party entry as private composables. The member popover,
 * invite picker and party menu pass their arguments straight to components in the social package.
 * The microphone warning builds its own column and is the only one that acts directly, by asking
 * PartyVoice to retry the microphone.
 */

/** Popover content of a party entry: the member's popover. */
@Composable
private fun partyEntryPopover(host: SocialHost, party: Party, cell: PartyCell, close: () -> Unit) {
    // Passes host, party, cell and the close callback through unchanged, so this entry's popover
    // shows exactly what MemberPopoverContent renders.
    MemberPopoverContent(host, party, cell, close)
}

/**
 * Warns the player their mic is off or missing and offers to re-acquire it.
 *
 * [blocked] picks the title; [onDismiss] closes the popup before the retry.
 */
@Composable
private fun micBlockedPopup(blocked: Boolean, notice: String, onDismiss: () -> Unit) {
    // Width comes from the shared partyPopoverWidth constant in the social package, so the warning
    // is as wide as the other popovers sized by it.
    val modifier = Modifier.width(partyPopoverWidth).popup()
    Column(
        modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title is held to one unwrapped line and cut with an ellipsis, so a long title cannot
        // make the fixed-width popup taller. For example, blocked = true shows the blocked
        // wording.
        Text(
            if (blocked) "Your microphone is blocked" else "We can't hear your microphone",
            style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The caller's notice is shown as is under the title, in muted small type.
        Text(notice, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small)
        TextButton("Try again", size = ControlSize.Large, modifier = Modifier.fillMaxWidth(), onClick = {
            onDismiss()
            PartyVoice.retryMic()
        })
    }
}

/** Quick-invite picker. */
@Composable
private fun invitePopup(party: Party, close: () -> Unit) {
    InvitePicker(party)
}

/** Party menu popup content. */
@Composable
private fun partyMenuPopup(party: Party, onVoice: (() -> Unit)?, close: () -> Unit) {
    // A null onVoice is passed on as null, so PartyMenu gets no voice callback.
    PartyMenu(party, onVoice, close)
}

/*
 * Builds pieces of the lobby party panel: a popup trigger button, a setter for a shared integer
 * state, and a scrolling list of party-related cards. InviteCardsBody stacks host join requests,
 * an optional hosting card, an optional rejoin card, a leader-moved card and party invites in one
 * column. Two caller-owned states drive controller use: responding is set by the Y button, and
 * inside records whether focus sits within the column. While responding is true and nothing inside
 * holds focus, the column asks for focus; turning responding off clears focus.
 */

@Composable
private fun popupButtonContent(icon: String, contentDescription: String, tint: Color, open: Boolean, toggle: () -> Unit, triggerModifier: Modifier) {
    // The final argument gets contentDescription only while the popup is closed and null while it
    // is open.
    NavIconButton(icon, contentDescription, toggle, triggerModifier, tint, open, if (open) null else contentDescription)
}

/**
 * Returns a callback that overwrites space with each reported value, so the caller can read the
 * latest one from the same state.
 */
private fun spaceUpdater(space: MutableState<Int>): (Int) -> Unit = { space.value = it }

@Composable
private fun InviteCardsBody(
    maxHeight: Dp?,
    responding: MutableState<Boolean>,
    inside: MutableState<Boolean>,
    shownRequests: List<HostJoinRequests.Request>,
    hosted: LeaderFollow.Hosted?,
    rejoin: SessionInvite?,
    host: SocialHost,
    shownInvites: List<PartyInvite>,
) {
    val focus = LocalFocusManager.current
    // Keyed on responding, so it reruns on every flip; a false value also clears focus on first
    // composition, which makes inside go false.
    LaunchedEffect(responding.value) {
        if (!responding.value) focus.clearFocus()
    }
    // Grows with its content and scrolls once maxHeight is reached.
    ScrollContainer(
        modifier = if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier,
        horizontal = false,
        vertical = true,
    ) {
        // Y starts responding; focus is pulled into the list until one of the cards holds it.
        Column(Modifier.controllerAction(ControllerButton.Y, "Respond", !responding.value, false) { responding.value = true }
            .onFocusChanged { inside.value = it.hasFocus }
            .focusWhenShown(responding.value && !inside.value), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // key(request.id) ties each card's remembered state to its request, so removing one
            // entry does not shift state onto its neighbour.
            shownRequests.forEach { request -> key(request.id) { HostJoinRequestCard(request) } }
            if (hosted != null) LeaderHostingCard(hosted)
            if (rejoin != null) RejoinWorldCard(rejoin)
            // Unlike the cards above it, this one is always composed and gets the host with no
            // condition.
            LeaderMovedCard(host)
            // Invites come last and are keyed by invite.id for the same reason as the requests.
            shownInvites.forEach { invite ->
                key(invite.id) { PartyInviteCard(invite) }
            }
        }
    }
}
