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
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbysocial.PartyCell
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHost
import org.melmevik.polyplus.client.gui.lobbysocial.partyCells
import org.melmevik.polyplus.client.network.http.responses.Party
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import org.melmevik.oneconfig.api.ui.v1.components.AnchoredPopupButton
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.PresenceDot
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbysocial.seedOf
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerColor
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import androidx.compose.foundation.layout.Column
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.gui.ThemedIcon
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.hoverable
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.HoverState
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.polyplus.client.gui.lobbysocial.InvitePicker
import org.melmevik.polyplus.client.gui.lobbysocial.rememberAbove
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.party.HostJoinRequests
import org.melmevik.polyplus.client.party.LeaderFollow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.Menu
import org.melmevik.oneconfig.api.ui.v1.components.contextMenu
import org.melmevik.polyplus.client.gui.lobbysocial.memberMenuItems
import org.melmevik.polyplus.client.gui.lobbysocial.socialHover
import org.melmevik.polyplus.client.gui.socialSuccessText
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbysocial.MemberPopoverContent
import org.melmevik.polyplus.client.gui.lobbysocial.PartyMenu
import org.melmevik.polyplus.client.gui.lobbysocial.PartyPopoverWidth
import org.melmevik.polyplus.client.gui.lobbysocial.PartyInviteCard

private val EntryHead = 30.dp

private val SeatHeight = 60.dp

private val PartyPopupGap = 14.dp

// --- party roster --------------------------------------------------

// One row of party cells in the widest tier that fits, with a "+N" count for cells that don't.
@Composable
fun PartyRoster(host: SocialHost, party: Party, width: Dp) {
    val cells = partyCells(party)
    // First tier whose full span fits the width, else the Heads tier.
    val tier = RosterTier.entries.firstOrNull { it.span(cells.size) <= width } ?: RosterTier.Heads
    // Width one cell takes, gap included.
    val slot = tier.width + tier.gap
    // Only the Heads fallback can overflow here, so trimming happens only when no tier's full span
    // fits.
    val shown =
        if (tier.span(cells.size) <= width) {
            cells
        } else {
            // As many whole cells as fit beside the overflow count, at least one.
            cells.take(((width - OverflowWidth + tier.gap) / slot).toInt().coerceAtLeast(1))
        }
    Row(
        modifier = centerVerticallyExact(Modifier),
        horizontalArrangement = Arrangement.spacedBy(tier.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keying by cell id keeps each entry's composition state with its cell when the roster
        // reorders or shrinks.
        shown.forEach { cell -> key(cell.id) { PartyEntry(host, party, cell, tier) } }
        // The count appears only when cells were dropped, e.g. 7 cells with 4 shown gives "+3".
        if (shown.size < cells.size) {
            // One line with an ellipsis, so the count stays within its reserved space instead of
            // wrapping.
            Text(
                text = "+${cells.size - shown.size}",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Width reserved for the "+N" count when trimming cells.
 */
private val OverflowWidth = 32.dp

private val TagInviteSize = 22.dp

private const val MAX_INVITE_CARDS = 3

private const val LEAVE_VOICE = "assets/polyplus/mainmenu/log-out-04.svg"

private const val WARNING = "alert-circle"

/** Empty party slot: a plus seat that opens the invite picker. */
@Composable
private fun InviteSeat(
    party: Party,
    modifier: Modifier,
) {
    // The plus seat has its own hover source, separate from any member cell.
    val hover = rememberHoverState()
    AnchoredPopupButton(
        label = "Invite to party",
        modifier = modifier,
        placement = Placement.AboveStart,
        gap = PartyPopupGap_2,
        trigger = { _, toggle, triggerModifier ->
            Avatar(
                type = AvatarType.PLUS,
                modifier = triggerModifier
                    .perFrameInteractionSolver(hover)
                    .clickable(role = Role.Button, onClick = toggle),
            )
        },
    ) { close ->
        InvitePicker(party = party, modifier = Modifier, onDone = close)
    }
}

/**
 * One social member in a party rail: a circular face that expands in place into a name and
 * detail label on hover. [tier] decides the width ceiling; the cell is always [RosterTier.SIZE]
 * tall. Tapping opens [EntryPopup], whose content depends on who the member is.
 */
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    tier: RosterTier,
    modifier: Modifier = Modifier.widthIn(max = tier.width),
) {
    val compact = tier == RosterTier.Compact
    // One hover source shared by the face (leader ring) and the expander (widen + name),
    // so the whole cell behaves as a single control.
    val hover = rememberHoverState()
    // The name text below is cleared from semantics, so this string is the cell's only accessible
    // text, including in Compact where no name is drawn. A leader reads as "Name, leader, detail".
    val label = if (cell.leader) "${cell.name}, leader, ${cell.detail}" else "${cell.name}, ${cell.detail}"
    AnchoredPopupButton(
        label = label,
        placement = Placement.AboveStart,
        gap = PartyPopupGap_2,
        trigger = { appearHovered, toggle, triggerModifier ->
            Row(
                modifier = triggerModifier
                    .then(modifier)
                    .height(RosterTier.SIZE)
                    .expandingPanel(name = cell.name, detail = cell.detail, tier = tier, rest = 3.dp, hovered = hover.hovered)
                    .perFrameInteractionSolver(hover)
                    .clickable(role = Role.Button, onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The face shows as hovered both under the pointer and while its popup is open.
                AvatarFace(cell.imageUrl, cell.masked, hover.hovered || appearHovered, Modifier.membershipRing(cell.leader))
                // In Compact tier only the face is drawn, and the expander widens to no visible
                // text.
                if (!compact) {
                    // Kept out of the semantics tree: `label` above already carries this text.
                    Column(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .weight(1f)
                            .clearAndSetSemantics {},
                    ) {
                        Text(
                            text = cell.name.autosize(RosterTier.NAME_SIZE, RosterTier.NAME_MIN),
                            modifier = Modifier.fillWidthAndCenterText(),
                            // A leader reads in gold; anyone masked mutes to grey.
                            color = when {
                                // Leader is tested first, so a masked leader still shows in gold
                                // rather than grey.
                                cell.leader -> Colors.PrimaryHighlight
                                cell.masked -> Colors.Body
                                else -> Colors.HeaderText
                            },
                            type = TextType.Text,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                        Text(
                            text = cell.detail.autosize(RosterTier.DETAIL_SIZE, RosterTier.DETAIL_MIN),
                            modifier = Modifier.fillWidthAndCenterText(),
                            color = cell.masked.ifTrue(Colors.Body),
                            type = TextType.Text,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        },
    ) { close ->
        // Only the current leader moderates.
        val amLeader = host.partyLeader(party) == host.selfId
        // Order matters: a masked cell shows the private notice even when it is self or the viewer
        // leads. Self is checked before leadership, so a leader tapping their own face gets
        // LeaveParty, not ModerateMember.
        if (cell.masked) {
            EntryPopup {
                ProfileIsPrivate(Modifier.width(200.dp))
            }
        } else if (cell.self) {
            EntryPopup {
                LeaveParty(party, Modifier.width(200.dp))
            }
        } else if (amLeader) {
            // amLeader is computed inside the popup content, so it reflects the leader when the
            // popup opens, not when the cell was first composed.
            EntryPopup {
                ModerateMember(host, party, cell, close, Modifier.width(200.dp))
            }
        } else {
            EntryPopup {
                FriendOverview(host, cell.target, cell.detail, cell.leader, Modifier.width(200.dp))
            }
        }
    }
}

/**
 * Shared by the invite seat and member popups so both open the same distance from their trigger.
 */
private val PartyPopupGap_2 = 8.dp

/**
 * A single party member: their [PlayerHead], a ring while they are speaking, and a corner marker
 * for a muted mic or the online presence dot. The mute marker and the presence dot are mutually
 * exclusive and never stack.
 */
@Composable
private fun EntryHead(cell: PartyCell, modifier: Modifier) {
    // The Box is not clipped, so the corner markers, offset past its bottom-right edge, overhang
    // the head instead of being cut off.
    Box(modifier) {
        // The border and the clip use the same headShape(EntryHead), so the speaking ring follows
        // the head's outline. Changing one shape without the other misaligns the ring.
        PlayerHead(
            playerId = seedOf(cell.id), size = EntryHead,
            // A ring in the success colour while the player is speaking.
            modifier = Modifier.then(if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(EntryHead)) else Modifier),
            shape = headShape(EntryHead),
        )

        // Mute is checked first, so it takes precedence over presence even for self or an online
        // member.
        if (cell.muted) {
            // A muted mic *replaces* the presence marker, drawn on a small popup-backdrop badge so the
            // danger icon reads against the head.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(4.dp, 4.dp).size(16.dp).clip(OneConfigTheme.shape(5.dp))
                    .background(OneConfigTheme.current.popupBackground),
                contentAlignment = Alignment.Center,
            ) { LobbyIcon("microphone-off-01", color = socialDangerText, size = 11.dp) }
        } else {
            // A small presence marker in the anchor's corner, on the component backdrop. Self always
            // counts as online; a member without data counts as offline.
            val online = cell.self || cell.member?.online == true
            // The 10dp dot shifted by 3dp overhangs the corner by 3dp, slightly less than the 16dp
            // mute badge's 4dp.
            PresenceDot(
                online = online, dot = 10.dp, modifier = Modifier.align(Alignment.BottomEnd).offset(3.dp, 3.dp),
                scrim = OneConfigTheme.current.componentBackground,
            )
        }
    }
}

// Party control bar: the action row followed by the pending invite cards.
@Composable
fun PartyControls(host: SocialHost, party: Party?) {
    Box(modifier = centerVerticallyExact(Modifier)) {
        // No onVoice is passed here, so PartyButtons receives null for it in this bar.
        PartyActions(party)
    }
    PartyInviteCards(host)
}

/**
 * party may be null and is forwarded unchanged to both button groups.
 */
@Composable
fun PartyActions(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null party or null settings makes the safe-call chain null, which never equals
        // Proximity, so the label shows only for a party in proximity voice mode.
        if (party?.settings?.voiceMode == PartyVoiceMode.Proximity) {
            Text(
                "Proximity",
                modifier = Modifier.padding(end = 4.dp),
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        VoiceButtons(party)
        PartyButtons(party, onVoice = onVoice)
    }
}

/**
 * Nav-icon button that leaves the current voice channel.
 */
@Composable
fun LeaveVoiceButton() {
    NavIconButton(
        "assets/polyplus/mainmenu/log-out-04.svg", "Leave voice", PartyVoice::leave
    )
}

/**
 * A party's voice controls: mute/deafen (and optionally leave) while in voice,
 * or a join button when voice is available. Renders nothing without a party
 * or when voice is unavailable.
 */
@Composable
fun VoiceButtons(party: Party?, leave: Boolean = true) {
    // Recomposes whenever the voice state changes, so icons and labels track mute, deafen and
    // talking live.
    val voice by PartyVoice.ui.collectAsState()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Being in voice is checked before availability, so the controls stay usable if voice
        // turns unavailable mid-call. Without a party the Row stays empty.
        if (party != null && voice.inVoice) {
            // Shown for either a blocked or a silent mic; the second argument tells the button
            // which case it is, and a missing notice is passed on as null.
            if (voice.micBlocked || voice.micSilent) {
                MicBlockedButton(
                    voice.blockedNotice,
                    voice.micBlocked
                )
            }
            NavIconButton(
                if (voice.muted) "assets/polyplus/mainmenu/microphone-off-01.svg" else "assets/polyplus/mainmenu/microphone-01.svg",
                if (voice.muted) "Unmute" else "Mute",
                PartyVoice::toggleMute, activeColor = when {
                    // Order matters here: a muted mic shows the danger color even while talking,
                    // and the talking highlight only appears when unmuted.
                    voice.muted -> socialDangerColor; voice.talking -> socialSuccessColor; else -> Color.Unspecified
                }
            )
            NavIconButton(
                if (voice.deafened) "assets/polyplus/mainmenu/headphones-off-02.svg"
                else "assets/polyplus/mainmenu/headphones-02.svg",
                if (voice.deafened) "Undeafen" else "Deafen",
                PartyVoice::toggleDeafen,
                activeColor = if (voice.deafened) socialDangerColor else Color.Unspecified
            )
            if (leave) LeaveVoiceButton()
        } else if (party != null && PartyVoiceSettings.voiceAvailable()) {
            TextButton(
                text = "Join voice",
                leftIcon = "assets/polyplus/mainmenu/microphone-01.svg",
                onClick = PartyVoice::join,
                style = ControlStyle.Secondary,
                size = ControlSize.Large
            )
        }
    }
}

@Composable
fun PartyButtons(party: Party?, onVoice: (() -> Unit)? = null) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        InviteButton(party)
        // The menu needs a real party, while the invite button is still composed for a null party.
        if (party != null) {
            PartyMenuButton(party, onVoice)
        }
    }
}

/** Warning shown when the mic is blocked or no sound has been picked up yet. */
@Composable
private fun MicBlockedButton(notice: String?, blocked: Boolean) {
    PartyPopupButton(
        icon = "alert-circle",
        contentDescription = if (blocked) "Can't talk" else "No sound yet",
        tint = socialDangerColor
    ) { close ->
        Column {
            // A supplied notice replaces only the body text below. The title always follows
            // blocked.
            Text(if (blocked) "You can't talk" else "No sound picked up", style = FontStyle.BoldF90)
            (notice ?: if (blocked) "Your mic is muted by the app." else "Speak up loudly. Check your microphone in Settings.").let {
                Text(it, modifier = Modifier.padding(top = 4.dp), color = globalTextNeutral600, style = FontStyle.LightF80)
            }
        }
    }
}

@Composable
fun InviteButton(party: Party?) {
    // Emits nothing when canInvite rejects the party. Null is passed through too, so canInvite
    // decides whether an invite shows with no party.
    if (!PartyRepository.canInvite(party)) return
    PartyPopupButton(
        icon = "assets/polyplus/mainmenu/user-plus-01.svg",
        contentDescription = "Invite to party"
    ) { close ->
        PartyInvitePopupContent(partyName(party, selfUuid), close)
    }
}

// Invite a player from their tag: an invite button while they can be invited, a muted
// "Invited" marker once invited, and nothing for players already in our party or when
// the current party can't invite.
@Composable
fun SceneTagInvite(player: String) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Copied into a local because a delegated property can't be smart-cast, so the null check
    // below wouldn't narrow `party` itself.
    val current = party
    // With no party, only the outgoing invites decide what is shown.
    if (current != null) {
        val inParty = current.members.any { PartyRepository.samePlayer(it.player, player) }
        if (inParty || !PartyRepository.canInvite(current)) return
    }
    // Matched with samePlayer, the same test used for members above, so both checks treat names
    // alike.
    val invited = outgoing.any { PartyRepository.samePlayer(it.recipient, player) }
    if (invited) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThemedIcon("check-circle", socialSuccessColor, size = 14.dp)
            Text(
                "Invited",
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    } else {
        NavIconButton("assets/polyplus/mainmenu/user-plus-01.svg", "Invite to party", onClick = { PartyRepository.invite(player) }, size = TagInviteSize)
    }
}

// The party's context menu, opened from a vertical-dots button.
@Composable
private fun PartyMenuButton(party: Party, onVoice: (() -> Unit)?) {
    // The popup's close callback is handed to the menu so a chosen item can dismiss the panel.
    PartyPopupButton("assets/polyplus/mainmenu/dots-vertical.svg", "Party") { close ->
        PartyMenuContent(party, onVoice, close)
    }
}

// Icon-only popup button with an anchored popover panel placed above the trigger's end.
@Composable
private fun PartyPopupButton(
    icon: String,
    contentDescription: String,
    tint: Color = Color.Unspecified,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    // `open` drives `active`, so the trigger stays highlighted while its popover is showing.
    AnchoredPopupButton(
        contentDescription,
        { open, toggle, triggerModifier ->
            NavIconButton(icon, contentDescription, onClick = toggle, modifier = triggerModifier, tint = tint, active = open)
        },
        placement = Placement.AboveEnd,
        gap = PartyPopupGap,
        content = content,
    )
}

/**
 * Height of the invite seat row.
 */
private val SeatHeight_8 = 44.dp

// Floating cards for incoming invites, follow and host offers and join requests;
// nothing is shown while all of them are empty.
@Composable
fun PartyInviteCards(host: SocialHost) {
    // Collected as state so the cards recompose whenever the incoming invite list changes.
    val invites by PartyRepository.incomingInvites.collectAsState()
    val hostedRaw = leaderHostedWorld()
    // once dismissed, the hosted card stays hidden
    val hosted = hostedRaw?.takeIf { !it.dismissed }
    val rejoinRaw = rejoinableWorld()
    // no rejoin offer for the session the hosted card already shows
    val rejoin = rejoinRaw?.takeUnless { hosted?.sessionId == it.sessionId }
    val requests = HostJoinRequests.pending
    // The check uses the filtered values, so a dismissed hosted card by itself opens no popup.
    // Returning here skips creating the Popup entirely instead of showing an empty one.
    if (invites.isEmpty() && LeaderFollow.card == null && rejoin == null && hosted == null && requests.isEmpty()) return
    // Not focusable, so the cards float above the screen without taking its keyboard focus.
    Popup(
        popupPositionProvider = rememberAbove(true),
        properties = PopupProperties(focusable = false),
    ) {
        partyInviteCardsContent(requests, hosted, rejoin, host, invites)
    }
}

// Trigger row of the invite seat's popover.
@Composable
private fun inviteSeatButton(
    hover: HoverState,
    hasPending: Boolean,
    toggle: () -> Unit,
    triggerModifier: Modifier,
) {
    // A click anywhere on the full-width row toggles the popover, and the row keeps the fixed
    // SeatHeight_8.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(triggerModifier)
            .height(SeatHeight_8)
            .rowFrame(false, hover.hovered, socialFieldShape)
            .border(1.dp, socialBorderColor, socialFieldShape)
            .hoverable(hover.interactionSource)
            .oneConfigClickable("Invite to party", toggle),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ThemedIcon("assets/polyplus/mainmenu/user-plus-01.svg", OneConfigTheme.current.mutedText, 16.dp)
        Text(
            text = "Invite",
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// Popover content of the invite seat.
@Composable
private fun inviteSeatPicker(
    party: org.melmevik.polyplus.client.network.http.responses.Party,
    onClose: () -> Unit,
) {
    InvitePicker(party)
}

// =====================================================================================
// Party entry - head + name/detail
// =====================================================================================

/**
 * A party entry. One row shape, graded by tier as the card narrows - the head is always
 * shown, the name/detail column is dropped on the heads-only tier. Clicking the row toggles
 * its menu; a right-click opens the member context menu.
 */
@Composable
private fun PartyEntry(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    label: String,
    compact: Boolean,
    tier: RosterTier,
    hover: HoverState,
    modifier: Modifier = Modifier,
) {
    // The click menu and the right-click context menu both come from memberMenuItems with the same
    // host, party and cell, so they list the same entries. The context-menu lambda is remembered
    // on those three keys, so it is rebuilt only when one of them changes.
    Menu(items = { memberMenuItems(host, party, cell) }) { _, toggle, triggerModifier ->
        Row(
            modifier
                .then(triggerModifier)
                .height(IntrinsicSize.Max)
                .rowFrame(
                    selected = false,
                    hovered = hover.hovered,
                    shape = OneConfigTheme.shape(8.dp),
                )
                .contextMenu(items = remember(host, party, cell) { { memberMenuItems(host, party, cell) } })
                .hoverable(hover.interactionSource)
                .then(socialHover(cell.name))
                .oneConfigClickable(label, toggle, shape = OneConfigTheme.shape(8.dp)),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The head is drawn on every tier, so a row never ends up empty.
            EntryHead(cell, Modifier.centerVerticallyExact())
            // On the Heads tier the name/detail column is dropped entirely, so the row holds only
            // the head.
            if (tier != RosterTier.Heads) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // a speaking member's name switches to the success color
                    Text(
                        cell.name,
                        color = if (cell.speaking) socialSuccessText else socialTextPrimary,
                        style = OneConfigTheme.current.typography.body.copy(
                            fontSize = if (compact) 12.sp else 14.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                    // Compact rows drop the detail line and keep only the name, which also shrinks
                    // from 14sp to 12sp.
                    if (!compact) {
                        // Leaders get a prefix on their detail, so a detail of "X" reads "Leader ·
                        // X". Non-leaders show the detail unchanged.
                        Text(
                            if (cell.leader) "Leader \u00b7 ${cell.detail}" else cell.detail,
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

/** Popover opened from a party entry: the member card for [cell]. */
@Composable
private fun PartyEntryPopover(host: SocialHost, party: Party, cell: PartyCell, close: () -> Unit) {
    MemberPopoverContent(host, party, cell, close)
}

/** Popover shown when the microphone is blocked or silent, with a button to retry it. */
@Composable
private fun MicBlockedPopover(blocked: Boolean, notice: String, close: () -> Unit) {
    // The fixed PartyPopoverWidth, not the content width, sets the popover size, so a long notice
    // wraps onto more lines instead of widening it.
    Column(
        modifier = Modifier.width(PartyPopoverWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Only the title is clamped to one line with an ellipsis; `blocked` picks between the
        // blocked wording and the silent-microphone wording.
        Text(
            if (blocked) "Your microphone is blocked" else "We can't hear your microphone",
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Text(
            notice,
            color = OneConfigTheme.current.mutedText,
            style = OneConfigTheme.current.typography.small,
        )
        // The popover is closed before the retry starts, so it is already dismissed when
        // PartyVoice.retryMic runs.
        TextButton(
            "Try again",
            onClick = {
                close()
                PartyVoice.retryMic()
            },
            modifier = Modifier.fillMaxWidth(),
            size = ControlSize.Large,
        )
    }
}

/** Popover opened from the invite button: picks players to invite to [party]. */
@Composable
private fun InvitePopover(party: Party?) {
    // `party` may be null here and is passed to InvitePicker unchanged.
    InvitePicker(party)
}

/** Popover opened from the party menu button. */
@Composable
private fun PartyMenuPopover(party: Party, onVoice: () -> Unit, close: () -> Unit) {
    PartyMenu(party, onVoice, close)
}

@Composable
private fun PartyPopupButton_11(
	icon: String,
	contentDescription: String,
	tint: Color,
	content: @Composable (close: () -> Unit) -> Unit,
) {
	AnchoredPopup(
		trigger = { open, toggle, triggerModifier ->
			// The tooltip is hidden while the popup is open.
			NavIconButton(
				icon = icon, label = contentDescription, tint = tint,
				onClick = toggle, modifier = triggerModifier,
				active = open,
				tooltip = if (open) null else contentDescription,
			)
		},
		content = content,
	)
}

@Composable
fun PartyInviteCards_11(
	host: SocialHost,
) {
	val invites by host.invites.collectAsState()
	val requests = host.hostRequests
	val hosted = host.hostedSession.collectAsState().value
	val rejoin = host.rejoinWorldInvite.collectAsState().value
	// Cards stack top to bottom in this order, 8 dp apart: join requests, hosting, rejoin, leader
	// moved, then invites.
	Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
		// Join requests for the host, at most the three newest.
		requests.takeLast(3).forEach { request ->
			key(request.id) {
				HostJoinRequestCard(request)
			}
		}
		hosted?.let { LeaderHostingCard(it) }
		rejoin?.let { RejoinWorldCard(it) }
		LeaderMovedCard(host)
		// As with join requests, only the last three invites are shown; keying by id keeps each
		// card's state with its own invite when older entries drop off the front.
		invites.takeLast(3).forEach { invite ->
			key(invite.id) { PartyInviteCard(invite) }
		}
	}
}
