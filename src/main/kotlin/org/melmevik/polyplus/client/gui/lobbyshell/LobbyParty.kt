package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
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
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.party.PartyRepository
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.clickableWithSound
import org.melmevik.polyplus.client.gui.lobbysocial.AbovePopup
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.socialBorderColor
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.widthIn
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopover
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.PresenceDot
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.party.PartyVoice
import androidx.compose.runtime.collectAsState
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyJoin
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.UiComposable
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.PartyPopoverWidth
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCard
import org.melmevik.polyplus.client.party.ServerCheck
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SessionsRepository

/** The lobby party row: the party's cells shown in a single row; overflow collapses to `+N`. */

/** Head and entry edge. */
internal val EntryHead = 30.dp

/** Width reserved for the `+N` overflow label when the roster does not fit. */
private val OverflowWidth = 32.dp

/** Size of the tag and invite-count badges. */
private val TagInviteSize = 22.dp

/** The one height every seat in the row sits at. */
private val SeatHeight = 60.dp

/** How many invite cards the share row offers. */
private const val MAX_INVITE_CARDS = 3

/** Leave glyph. */
private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

/** Warning icon. */
private const val WARNING = "alert-circle"

/** The party roster row. [width] is the available row width: the first tier whose span fits
 *  it is used (falling back to [RosterTier.Heads]), and if the roster still doesn't fit, as
 *  many entries as fit beside the `+N` label are shown. */
@Composable
fun PartyRoster(host: SocialHost, party: Party, width: Dp) {
    val cells = partyCells(party)
    // The first fitting tier in declaration order wins, so the order of RosterTier entries sets
    // the preference.
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width }
        ?: RosterTier.Heads
    val slot = tier.width + tier.gap
    // Checked again because the Heads fallback may still be too wide.
    val fully = tier.span(cells.size) <= width
    // Entries fit where n * slot - gap <= width - OverflowWidth; e.g. width 200dp, gap 4dp, slot
    // 34dp gives (168 + 4) / 34 = 5 entries. At least one entry is always shown, even when the row
    // is narrower.
    val shown = if (fully) cells else cells.take((((width - OverflowWidth) + tier.gap) / slot).toInt().coerceAtLeast(1))
    Row(
        modifier = Modifier.centerVerticallyExact(),
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying by cell id keeps each entry's state with its member when the roster changes.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        if (shown.size < cells.size) Label(
            "+${cells.size - shown.size}", 12.sp,
            fontWeight = FontWeight.Medium, color = mutedText
        )
    }
}

// Lays out the party cells in rows of `columns`, adding an invite seat when allowed.
@Composable
fun PartySeats(host: SocialHost, party: Party, columns: Int, inviteSeat: Boolean = false) {
    // columns must be positive. A zero makes the modulo below throw, and chunked rejects anything
    // below one.
    val cells = partyCells(party)
    // A free seat can be invited into unless the cells already fill the whole grid.
    val free = inviteSeat && PartyRepository.canInvite(party) && cells.size % columns != 0
    // A null entry marks the invite seat and goes last, so it lands in the partly filled final
    // row. For example, 5 cells in 3 columns give rows of 3 and 2 plus the invite seat. With 0
    // cells the remainder is 0, so no seat is added.
    val seats: List<PartyCell?> = if (free) cells + null else cells
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        seats.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (cell in row) {
                    if (cell == null) {
                        // The invite seat gets the same weight as a member cell, so the row stays
                        // evenly split.
                        InviteSeat(party, Modifier.weight(1f))
                        continue
                    }
                    // Keying by cell id keeps each entry's remembered state with its member when
                    // the roster reorders or shrinks.
                    key(cell.id) {
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(socialFieldShape)
                                .background(socialControlBackground)
                                .padding(10.dp),
                        ) {
                            PartyEntry(host, party, cell, RosterTier.Full, Modifier.fillMaxWidth())
                        }
                    }
                }
                // Pad the last row so its cells keep the same width as a full row.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The invite seat uses the label height so it lines up with the other seats.
 */
/** The height of a labelled seat: the one height every seat sits at. */
private val ELEMENT_HEIGHT_LABEL = SeatHeight

private val SeatHeight_3 = ELEMENT_HEIGHT_LABEL

/**
 * The per-seat invite affordance: a labeled button matching the seat's frame, which toggles an invite popup.
 */
@Composable
private fun InviteSeat(party: Party, modifier: Modifier) {
    // Open state lives in this composition, so it resets to closed whenever the seat leaves the
    // composition.
    var open by remember { mutableStateOf(false) }
    // The same hover source drives both hoverable() and the rowFrame highlight, keeping the two in
    // step.
    val (hover, isHovered) = rememberSocialHover()
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().height(SeatHeight_3)
                .rowFrame(false, isHovered, socialFieldShape)
                .border(1.dp, socialBorderColor, socialFieldShape)
                .hoverable(hover)
                .clickableWithSound("Invite to party") { open = !open },
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", mutedText, 16.dp)
            Label("Invite", 14.sp, color = mutedText)
        }
        // The popup exists only while open is true. Escape, an outside dismissal and a second
        // click on the button all set it false.
        if (open) {
            // Escape closes the invite popup.
            EscapeCloses { open = false }
            AbovePopup(onDismiss = { open = false }) { inviteSeatContent(party) }
        }
    }
}

// One party roster entry with hover, context menu and a member popover opened by click.
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    tier: RosterTier,
    modifier: Modifier = Modifier.widthIn(max = tier.width),
) {
    val compact = tier == RosterTier.Compact
    var open by remember { mutableStateOf(false) }
    // hovered drives the row frame highlight; the same interaction source is passed to hoverable
    // below.
    val (interaction, hovered) = rememberSocialHover()
    // The popover sits in this Box beside the Row, so opening it leaves the row's own layout
    // unchanged.
    Box {
        Row(
            modifier =
                modifier
                    .height(IntrinsicSize.Max)
                    .rowFrame(false, hovered, ppShape(8.dp))
                    .contextMenu({ memberMenuItems(host, party, cell) })
                    .hoverable(interaction)
                    .then(socialHover(cell.name))
                    .clickableWithSound(
                        if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}",
                        shape = ppShape(8.dp),
                    ) { open = !open },
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EntryHead(cell, Modifier.centerVerticallyExact())
            // The Heads tier shows the head alone, with no name or detail text.
            if (tier != RosterTier.Heads) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Label(
                        cell.name,
                        if (compact) 12.sp else 14.sp,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        weight = FontWeight.Medium,
                    )
                    // Compact keeps only the name; other tiers add a detail line with a "Leader ·"
                    // prefix for the leader.
                    if (!compact) {
                        Label(
                            if (cell.leader) "Leader \u00b7 ${cell.detail}" else cell.detail,
                            11.sp,
                            color = mutedText,
                        )
                    }
                }
            }
        }
        // The popover shows only while open is true; the row click toggles it, so a second click
        // on the row closes it again.
        if (open) {
            // Escape and the popover share this one lambda, so every way of closing clears the
            // same flag.
            val close = { open = false }
            // Escape handling is registered only while the popover is shown.
            EscapeCloses(close)
            MemberPopover(host, party, cell, close)
        }
    }
}

/**
 * Draws a party member's head with its speaking, muted and presence indicators.
 */
@Composable
private fun EntryHead(cell: PartyCell, modifier: Modifier) {
    Box(modifier = modifier) {
        val seed = cell.id.seedOf()
        // bright green ring = this person's actually talking right now
        val speakingRing = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(EntryHead)) else Modifier
        // The border uses the same headShape(EntryHead) as the head so the ring follows its
        // outline; when not speaking, the empty Modifier leaves the head unbordered.
        PlayerHead(seed, size = EntryHead, modifier = Modifier.then(speakingRing), shape = headShape(EntryHead))
        // Muting takes precedence, so a muted member never shows a presence dot.
        if (cell.muted) {
            // muted icon replaces the status dot in the bottom-end corner
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp)
                    .clip(ppShape(5.dp)).background(OneConfigTheme.current.popupBackground),
                contentAlignment = Alignment.Center,
            ) { LobbyIcon("microphone-off-01", tint = socialDangerText, size = 11.dp) }
        } else {
            // the local player always shows as online, others by their member's online flag
            val online = cell.self || cell.member?.online == true
            // A null member compares unequal to true, so a non-self cell without member data shows
            // as offline. The small offset pushes the dot past the head's corner.
            PresenceDot(online = online, size = 10.dp, modifier = Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp), ring = OneConfigTheme.current.componentBackground)
        }
    }
}

@Composable
internal fun PartyControls(host: SocialHost, party: Party?) {
    // Only the actions get exact vertical centering; the invite cards emit as siblings into the
    // caller's layout.
    Box(Modifier.centerVerticallyExact()) { PartyActions(party) }
    PartyInviteCards(host)
}

/**
 * A null party, or one without settings, compares unequal to Proximity, so no label shows and null
 * is still passed to both button rows. onVoice defaults to null and goes unchanged to
 * PartyButtons.
 */
@Composable
internal fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Show a label when the party uses proximity voice.
        if (party?.settings?.voiceMode == PartyVoiceMode.Proximity) {
            Label("Proximity", 11.sp, Modifier.padding(end = 4.dp), mutedText)
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice)
    }
}

/** Button that leaves party voice. */
@Composable
internal fun LeaveVoiceButton() {
    // Each click calls PartyVoice.leave directly, with no confirmation.
    IconButton(themedIcon("assets/polyplus/mainmenu/log-out-04.svg"), "Leave voice", Modifier, onClick = PartyVoice::leave)
}

/** Voice controls for a joined party: mute, deafen and, when [leave] is set, leave.
 *  Renders nothing when there's no party; shows a "Join voice" prompt when voice is
 *  available but the user isn't in it. */
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // Collecting the state recomposes these buttons whenever the voice state changes.
    val voice by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Voice state alone is not enough. Without a party, nothing is drawn even if the voice
        // state says joined.
        if (party != null && voice.inVoice) {
            // A blocked or a silent microphone both show the notice button; the blocked flag tells
            // it which of the two states applies.
            if (voice.micBlocked || voice.micSilent) {
                val blocked = voice.micBlocked
                // A missing notice is shown as an empty string rather than skipping the button.
                MicBlockedButton(voice.blockedNotice ?: "", blocked)
            }
            // Two separate actions: mute toggles the microphone, deafen toggles incoming audio.
            IconButton(
                themedIcon(
                    if (voice.muted) "assets/polyplus/mainmenu/microphone-off-01.svg"
                    else "assets/polyplus/mainmenu/microphone-01.svg"
                ),
                if (voice.muted) "Unmute" else "Mute",
                null,
                Modifier,
                null,
                tint = when {
                    // Muted is checked first, so the icon stays red even while the talking flag is
                    // still set.
                    voice.muted -> socialDangerColor
                    voice.talking -> socialSuccessColor
                    else -> socialTextPrimary
                },
                onClick = PartyVoice::toggleMute,
                tooltipPlacement = TooltipPlacement.BelowStart,
            )
            IconButton(
                themedIcon(
                    if (voice.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg"
                    else "assets/polyplus/mainmenu/headphones-02.svg"
                ),
                if (voice.deafened) "Undeafen" else "Deafen",
                null,
                Modifier,
                null,
                tint = if (voice.deafened) socialDangerColor else socialTextPrimary,
                onClick = PartyVoice::toggleDeafen,
                tooltipPlacement = TooltipPlacement.BelowStart,
            )
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            TextButton(
                "Join voice",
                themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
                Modifier.height(38.dp),
                style = ButtonStyle.Secondary,
                true,
                onClick = PartyVoice::join,
            )
        }
    }
}

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        InviteButton(party)
        // The invite button is shown even with no party, but the party menu needs a party, so it
        // appears only when one exists.
        if (party != null) PartyMenuButton(party, onVoice)
    }
}

@Composable
private fun MicBlockedButton(notice: String, blocked: Boolean) {
    // Kept across recompositions and reset to closed when the button leaves composition.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    Box(contentAlignment = Alignment.TopStart) {
        // The tooltip is hidden while the popup is open.
        IconButton(
            themedIcon("alert-circle"),
            if (open) null else if (blocked) "Can't talk" else "No sound yet",
            null,
            Modifier,
            null,
            socialDangerColor,
            TooltipPlacement.BelowStart,
            { open = !open },
        )
        // Escape, a dismiss of the popup and a second click all clear the same flag, so any of
        // them closes it.
        if (open) {
            EscapeCloses { open = false }
            AbovePopup(alignEnd = true, onDismiss = { open = false }) {
                // Only the blocked case shows the caller's notice.
                micBlockedButtonContent(
                    blocked,
                    if (blocked) notice else "No audio has played yet — the persistent audio " +
                    "route did not play. Check this instance's audio routing.",
                    openState,
                )
            }
        }
    }
}

// Button that toggles a popup above it for inviting players to the party.
@Composable
fun InviteButton(party: Party?) {
    // Remembered before the permission check so the open flag keeps its slot and value across
    // recompositions where inviting is not allowed.
    var open by remember { mutableStateOf(false) }
    if (!PartyRepository.canInvite(party)) return

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"),
            if (open) null else "Invite to party",
            Modifier,
        ) {
            open = !open
        }

        // While open, Escape and the popup's dismiss callback both reset the flag, so the button
        // is not the only way to close it.
        if (open) {
            EscapeCloses { open = false }
            AbovePopup(true, { open = false }) {
                InvitePopupContent(party)
            }
        }
    }
}

@Composable
private fun InvitePopupContent(party: Party?) {
    InvitePicker(party)
}

// Shows an "Invited" label when an invite to the player is pending, otherwise an invite button.
// Nothing is shown if the player is already a member or the party does not allow inviting.
@Composable
fun SceneTagInvite(player: String) {
    // Collecting both flows as state recomposes this tag when membership or invites change, so the
    // button becomes the label once the invite appears in outgoingInvites.
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()

    // With no party, both comparisons are false, so the invite button still shows; canInvite is
    // only consulted once a party exists.
    if (party?.members?.any { PartyRepository.samePlayer(it.player, player) } == true || party?.let { PartyRepository.canInvite(it) } == false) return

    // Recipients are matched with samePlayer, the same comparison used for members.
    if (outgoing.any { PartyRepository.samePlayer(it.recipient, player) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            ThemedIcon("check-circle", socialSuccessColor, 14.dp)
            Label("Invited", 12.sp, color = mutedText)
        }
    } else {
        IconButton(themedIcon("assets/polyplus/mainmenu/user-plus-01.svg"), "Invite to party", Modifier.size(TagInviteSize)) {
            PartyRepository.invite(player)
        }
    }
}

/**
 * The dots button that opens the party menu above itself.
 * The "Party" label is hidden while the menu is open.
 */
@Composable
private fun PartyMenuButton(party: Party, onVoice: (() -> Unit)?) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(
            themedIcon("assets/polyplus/mainmenu/dots-vertical.svg"),
            if (open) null else "Party",
            Modifier,
            { open = !open },
        )
        if (open) {
            // Escape and the popup's own dismissal both close the menu.
            EscapeCloses { open = false }
            AbovePopup(true, { open = false }) {
                // Menu actions get the same close callback, so choosing an item can dismiss the
                // menu.
                PartyMenu(party, onVoice, onClose = { open = false })
            }
        }
    }
}

/**
 * The popup stack of incoming party invites, the leader's hosted world,
 * a rejoinable world and pending host join requests.
 * Renders nothing when there is nothing to show.
 */
@Composable
fun PartyInviteCards(host: SocialHost) {
    val invites = PartyRepository.incomingInvites.collectAsState()
    // A dismissed hosted world counts as absent, so it shows no card and no longer keeps a rejoin
    // card for its session hidden.
    val hosted = leaderHostedWorld()?.takeIf { !it.dismissed }
    // A rejoin card for the same session as the hosted world would be a duplicate.
    val rejoin = rejoinableWorld()?.takeIf { hosted?.sessionId != it.sessionId }
    val requests = HostJoinRequests.pending
    // All five sources must be empty to skip the popup. Otherwise an empty popup would still be
    // created above the host.
    if (invites.value.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) {
        return
    }
    // Non-focusable, so the cards never take keyboard focus from the screen underneath.
    Popup(rememberAbove(true), properties = PopupProperties(focusable = false)) {
        PartyInviteCardsContent(requests, hosted, rejoin, host, invites)
    }
}

// Popup contents of the invite seat, the invite button, the party menu button and the mic-blocked button.
@Composable
@UiComposable
private fun inviteSeatContent(party: Party) {
    InvitePicker(party)
}

// Explains why the microphone isn't heard and offers a retry that also closes the popup.
@Composable
@UiComposable
private fun micBlockedButtonContent(blocked: Boolean, notice: String, open: MutableState<Boolean>) {
    // Fixed to the shared popover width.
    Column(
        Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The heading depends only on blocked; notice carries the specific explanation.
        Label(if (blocked) "Your microphone is blocked" else "We can't hear your microphone", 14.sp, fontWeight = FontWeight.Medium)
        SocialText(notice, 12.sp, color = mutedText)
        val label = "Try again"
        val modifier = Modifier.fillMaxWidth().height(38.dp)
        // Built once by remember with no keys, so the same lambda is reused across recompositions;
        // closing the popup comes first, so it is dismissed even if the retry throws.
        val onClick = remember {
            {
                open.value = false
                PartyVoice.retryMic()
            }
        }
        TextButton(label, modifier, onClick)
    }
}

@Composable
@UiComposable
private fun inviteButtonContent(party: Party) {
    // Shows the same InvitePicker as the invite seat.
    InvitePicker(party)
}

@Composable
@UiComposable
private fun partyMenuButtonContent(party: Party, onVoice: () -> Unit, open: MutableState<Boolean>) {
    // PartyMenu gets a close callback remembered once, which only sets open to false.
    PartyMenu(party, onVoice, remember { { open.value = false } })
}

/**
 * Stacks the last three join requests, the leader-hosting card, the rejoin card,
 * the leader-moved card and the last three inbound party invites.
 */
@Composable
private fun PartyInviteCardsContent(
    requests: SnapshotStateList<HostJoinRequests.Request>,
    hosted: LeaderFollow.Hosted?,
    rejoin: SessionInvite?,
    host: SocialHost,
    invites: State<List<PartyInvite>>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the last three requests show. Keying each card by id keeps its state with that
        // request when an older one drops out.
        requests.takeLast(3).forEach { request ->
            key(request.id) { HostJoinRequestCard(request) }
        }
        // A null value shows no card.
        hosted?.let { LeaderHostingCard(it) }
        rejoin?.let { RejoinWorldCard(it) }
        LeaderMovedCard(host)
        // Reading invites.value here recomposes this column when the list changes. The same
        // last-three window and id keying apply.
        invites.value.takeLast(3).forEach { invite ->
            key(invite.id) { PartyInviteCard(invite) }
        }
    }
}

/** A popup's one entry: its [title] over a muted [detail]. */
@Composable
private fun LobbyMenuItem(title: String, detail: String) {
    Column(Modifier.width(PartyPopoverWidth).popup().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(title, 14.sp, fontWeight = FontWeight.Medium)
        SocialText(detail, 12.sp, color = mutedText)
    }
}

/** The world the party leader hosts, offered to join, unless this client is already in it. */
private fun leaderHostedWorld(): LeaderFollow.Hosted? = LeaderFollow.hosted?.takeUnless { it.here }

/** The newest invite still open into a friend's hosted world, offered to (re)join. */
@Composable
private fun rejoinableWorld(): SessionInvite? = SessionsRepository.incomingInvites.collectAsState().value.lastOrNull()

/** Someone asks to join the world this client hosts: let them in or turn them away. */
@Composable
private fun HostJoinRequestCard(request: HostJoinRequests.Request) = PartyCard(
    player = request.player,
    heading = request.name,
    caption = "Wants to join your world",
    dismissLabel = "Deny",
    onDismiss = { HostJoinRequests.deny(request.id) },
    acceptLabel = "Let in",
    onAccept = { HostJoinRequests.allow(request.id) },
    acceptEnabled = !request.answering,
    dismissEnabled = !request.answering,
)

/** The party leader hosts a world: join it, or put the offer away. */
@Composable
private fun LeaderHostingCard(hosted: LeaderFollow.Hosted) = PartyCard(
    player = hosted.leader,
    heading = hosted.name,
    caption = "Leader is hosting a world",
    dismissLabel = "Dismiss",
    onDismiss = LeaderFollow::dismissHosted,
    acceptLabel = hosted.status ?: "Join world",
    onAccept = LeaderFollow::joinHosted,
    acceptEnabled = !hosted.busy,
)

/** An open invite into a friend's hosted world: join it (in a world, once leaving it is confirmed), or decline it. */
@Composable
private fun RejoinWorldCard(invite: SessionInvite) = PartyCard(
    player = invite.sender,
    heading = PlayerNamesRepository.nameOr(invite.sender),
    caption = "Invited you to their world",
    dismissLabel = "Decline",
    onDismiss = { SessionsRepository.decline(invite) },
    acceptLabel = "Join world",
    onAccept = { PartyJoin.world("${PlayerNamesRepository.nameOr(invite.sender)}'s world") { SessionsRepository.accept(invite) } },
)

/**
 * The party leader moved to a server: follow them once the server checks out (the card says what
 * version it needs when it doesn't), or put the offer away. Nothing shows without such a move.
 */
@Composable
private fun LeaderMovedCard(host: SocialHost) {
    val card = LeaderFollow.card ?: return
    PartyCard(
        player = card.leader,
        heading = card.name,
        caption = "Leader moved to ${card.address}",
        dismissLabel = "Dismiss",
        onDismiss = LeaderFollow::dismiss,
        acceptLabel = if (card.checking) "Checking..." else "Follow",
        onAccept = LeaderFollow::requestJoin,
        acceptEnabled = !card.checking && !card.cleared,
        warning = card.needs?.let { "Needs Minecraft $it" }
            ?: "Can't reach the server".takeIf { card.check == ServerCheck.Result.UNREACHABLE },
    )
}
