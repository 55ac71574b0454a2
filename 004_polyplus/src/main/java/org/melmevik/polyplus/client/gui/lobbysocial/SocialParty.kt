/*
 * Builds the party section of the lobby social panel: member rows, per-member action menus, the
 * party settings menu, volume and device controls, invite cards and pickers, and the dialogs
 * around joining or leaving a party. partyCells merges a Party snapshot with live voice state and
 * cached player names into PartyCell values, and the menu builders read those cells plus
 * repository state to decide which MenuAction entries to offer. Actions go straight to
 * PartyRepository, PartyVoiceSettings, PartyJoin, LeaderFollow or PartyScene. Composables collect
 * their flows or read their state, so the UI recomposes when any of them change. PartyMenu
 * switches between its normal content and a device picker through one nullable state value.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import org.melmevik.oneconfig.api.ui.v1.components.Confirm
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyPresence
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.roundToInt
import org.melmevik.oneconfig.api.ui.v1.components.Slider
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.UiSound
import org.melmevik.oneconfig.api.ui.v1.components.playUiSound
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.components.ChipDefaults
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.TabRow
import org.melmevik.oneconfig.api.ui.v1.components.TabStyle
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import androidx.compose.foundation.layout.fillMaxWidth
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.polyplus.client.party.PartyJoin
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.polyplus.client.gui.socialDangerText

/** Short text for where a member currently is. */
internal fun locationLabel(state: MemberState?, online: Boolean): String {
	// Offline is checked first, so an offline member never shows a location, even a stale one.
	if (!online) return "Offline"
	// An online member with no state, or with no reported location, falls back to plain "Online".
	val location = state?.location ?: return "Online"
	return when (location.kind) {
		LocationKind.Menu -> "In menu"
		LocationKind.Singleplayer -> "Singleplayer"
		// A server without a display name still reads as a server; for example, display "Lobby"
		// gives "On Lobby", and null gives "On a server".
		LocationKind.Server -> location.display?.let { "On $it" } ?: "On a server"
		LocationKind.HostedWorld -> "In a hosted world"
		// An unknown location kind reads the same as having no location.
		LocationKind.Unknown -> "Online"
	}
}

/** Voice status text, or null when the member isn't in voice. */
private fun voiceLabel(member: PartyMember?, state: MemberState?): String? {
	// Missing state or missing voice info means no voice label, so callers fall back to a location
	// or to "You".
	val voice = state?.voice ?: return null
	// A member whose flags say muted but who is not in voice gets no voice label at all.
	if (!voice.inVoice) return null
	// Order sets priority: a blocked mic beats a leader hard mute, which beats deafened, which
	// beats muted. A member who is both deafened and muted shows "Deafened".
	return when {
		voice.micBlocked -> "Can't talk (mic blocked)"
		member?.voiceHardMuted == true -> "Muted by leader"
		voice.deafened -> "Deafened"
		voice.muted -> "Muted"
		else -> "In voice"
	}
}

/** An open party: the local player first, then the rest as other people see them. */
@Composable
internal fun partyCells(party: Party): List<PartyCell> {
	// Collecting both flows makes the cells recompute whenever voice state or known names change,
	// not only when the party argument changes.
	val voice by PartyVoice.ui.collectAsState()
	val names by PlayerNamesRepository.names.collectAsState()
	// self is null when the local player is not found in the party; the row then uses localId()
	// and has no member.
	val self = PartyRepository.self(party)
	// The local row takes the locally known presence and overwrites its voice flags with the live
	// PartyVoice state. The player's own mic changes therefore show from this client's voice state
	// rather than from the party snapshot.
	val locallyReported = PartyPresence.local.let {
		it.copy(
			voice = it.voice.copy(
				inVoice = voice.inVoice,
				muted = voice.muted,
				deafened = voice.deafened,
				micBlocked = voice.micBlocked,
			),
		)
	}
	// detail prefers the voice label and otherwise reads "You". muted only counts while in voice,
	// so a muted flag outside voice leaves the row unmuted.
	val local = PartyCell(
		id = self?.player ?: PartyRepository.localId(),
		name = ClientPlatform.localPlayerName(),
		self = true,
		leader = PartyRepository.isSelf(party.leader),
		member = self,
		state = locallyReported,
		detail = voiceLabel(self, locallyReported) ?: "You",
		speaking = voice.talking,
		muted = voice.inVoice && (voice.muted || voice.deafened || voice.micBlocked),
	)
	// A name comes from the collected names map first, then from nameOr. Offline beats any voice
	// label. An online member not in voice shows the location text.
	val others = PartyRepository.others(party).map { member ->
		val state = member.state
		PartyCell(
			id = member.player,
			name = names[member.player] ?: PlayerNamesRepository.nameOr(member.player),
			self = false,
			leader = PartyRepository.samePlayer(member.player, party.leader),
			member = member,
			state = state,
			detail = if (!member.online) "Offline" else voiceLabel(member, state) ?: locationLabel(state, true),
			speaking = member.player in voice.speaking,
			muted = (state?.voice?.let { it.inVoice && (it.muted || it.deafened || it.micBlocked) } == true) || member.voiceHardMuted,
		)
	}
	// The local cell is always first, followed by the other members in the order
	// PartyRepository.others returns them.
	return listOf(local) + others
}

/** Popovers rise above their anchor, aligned to its start or end edge. */
@Composable
internal fun rememberAbove(alignEnd: Boolean = false): PopupPositionProvider = rememberAnchoredPosition(
	placement = if (alignEnd) Placement.AboveEnd else Placement.AboveStart,
	gap = PopoverGap,
)

/**
 * Returns the server address to join for another member, or null when there is nothing to join:
 * the row is the local player's own, the location is not a server, or the server has no display
 * text.
 */
private fun joinable(cell: PartyCell): String? {
	if (cell.self) return null
	val location = cell.state?.location ?: return null
	if (location.kind != LocationKind.Server) return null
	// The display text doubles as the address later handed to host.joinAddress.
	val address = location.display ?: return null
	// Nothing to join when the local player is already on the same server.
	if (location.key != null && location.key == PartyPresence.local.location.key) return null
	return address
}

/**
 * A hosted world takes precedence over a server address: the let returns early, so a member who is
 * hosting never gets the plain server join entry.
 */
internal fun memberJoinItem(host: SocialHost, cell: PartyCell, onClose: () -> Unit = {}): MenuAction? {
	// A player hosting a world: join that world directly.
	LeaderFollow.hostedFor(cell.id)?.let { hosted ->
		return MenuAction(
			label = hosted.status ?: "Join ${cell.name}'s world",
			onClick = {
				onClose();
				LeaderFollow.joinHosted()
			},
			iconUrl = "assets/polyplus/mainmenu/log-in-04.svg",
			enabled = !hosted.busy,
		)
	}
	// Neither a hosted world nor a joinable server yields null, which listOfNotNull in
	// memberMenuItems drops.
	val address = joinable(cell) ?: return null
	return MenuAction("Join ${cell.name}", { onClose(); host.joinAddress(address) }, "assets/polyplus/mainmenu/log-in-04.svg")
}

/** Mute that only affects what the local player hears. */
internal fun memberMuteItem(cell: PartyCell): MenuAction? {
	// Muting oneself is not offered.
	if (cell.self) return null
	// Mutes are stored under lowercased ids, so the lookup ignores case. toggleMute receives the
	// id as it stands.
	val muted = cell.id.lowercase() in PartyVoiceSettings.memberMutes
	// The icon previews the result of the click: the plain microphone when unmuting, the
	// crossed-out one when muting.
	return MenuAction(
		label = if (muted) "Unmute for me" else "Mute for me",
		onClick = { PartyVoiceSettings.toggleMute(cell.id) },
		iconUrl = if (muted) "assets/polyplus/mainmenu/microphone-01.svg" else "assets/polyplus/mainmenu/microphone-off-01.svg",
	)
}

/** Leader-only management of another member. */
internal fun memberLeaderItems(party: Party, cell: PartyCell, onClose: () -> Unit = {}): List<MenuAction> {
	// Non-leaders get no management entries, and the leader gets none on their own row.
	if (!PartyRepository.isLeader(party) || cell.self) return emptyList()
	// A cell without a party member counts as not hard-muted, so the entry offers to mute.
	val hardMuted = cell.member?.voiceHardMuted ?: false
	// "Make leader" and "Remove from party" close the menu first. The hard-mute toggle leaves it
	// open, so its label flips in place on the next recomposition.
	return listOf(
		MenuAction("Make leader", { onClose(); PartyRepository.makeLeader(cell.id) }),
		MenuAction(
			label = if (hardMuted) "Let them talk" else "Mute their voice for everyone",
			onClick = { PartyRepository.setHardMuted(cell.id, !hardMuted) },
		),
		MenuAction("Remove from party", {
			// The menu closes before the confirm appears. kick only runs if the leader confirms.
			onClose()
			Confirm.ask(
				title = "Remove ${cell.name}?",
				body = "They will be removed from the party.",
				confirmText = "Remove",
				onConfirm = { PartyRepository.kick(cell.id) },
				icon = "close",
			)
		}, danger = true, color = kitDangerColor),
	)
}

/**
 * Friend and block actions for another player. Blocked players get none, and
 * the add entry is left out for friends and pending requests.
 */
internal fun memberSocialItems(cell: PartyCell): List<MenuAction> {
	if (cell.self) return emptyList()
	// The blocked check comes first, so a blocked player gets neither the add entry nor the block
	// entry.
	if (FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, cell.id) }) return emptyList()
	val isFriend = FriendsRepository.friends.value.any { PartyRepository.samePlayer(it.player, cell.id) }
	// Requests in both directions count as pending, so a player who has already sent a request is
	// not offered "Add friend" either.
	val pending = (FriendsRepository.incomingRequests.value + FriendsRepository.outgoingRequests.value)
		.any { PartyRepository.samePlayer(it.player, cell.id) }
	// takeUnless turns the add entry into null for friends and pending requests, and listOfNotNull
	// drops it.
	return listOfNotNull(
		MenuAction(
			label = "Add friend",
			onClick = { FriendsRepository.sendRequest(cell.id) { SocialNotices.emit("Friend request sent to ${cell.name}") } },
			iconUrl = "assets/polyplus/mainmenu/user-plus-01.svg",
		).takeUnless { isFriend || pending },
		blockMenuItem(cell.name) { FriendsRepository.block(cell.id) },
	)
}

/**
 * Width shared with popovers outside this file.
 */
internal val PartyPopoverWidth = 260.dp

/**
 * Width of the PartyMenu popup column.
 */
private val MenuWidth = 280.dp

private val PickerWidth = 300.dp

private val PartyCardWidth = 300.dp

/** Gap between a popover and its anchor. */
private val PopoverGap = 14.dp

private const val PERCENT = 100f

private const val SLIDER_MAX_PERCENT = 200f

private const val SLIDER_STEP_PERCENT = 5f

/**
 * Entries appear in a fixed order: join, personal mute, leader actions, friend and block actions.
 * No onClose is passed, so the default no-op close is used.
 */
fun memberMenuItems(
    host: SocialHost,
    party: Party,
    cell: PartyCell
): List<MenuAction> {
    return listOfNotNull(
        memberJoinItem(host, cell),
        memberMuteItem(cell)
    ) + memberLeaderItems(party, cell) + memberSocialItems(cell)
}

// Already-in-party and already-invited entries are shown as disabled placeholders
fun partyInviteItem(
    friendId: String,
    party: Party? = PartyRepository.party.value,
    outgoing: List<PartyInvite> = PartyRepository.outgoingInvites.value
): MenuAction? {
    // Checks run in order. Membership beats a pending invite, which beats permission. A friend
    // already in the party shows "In your party" even if an old invite to them is still listed.
    // With a null party, the membership check is false and canInvite(null) decides.
    return when {
        // Placeholders use an empty click and enabled = false, so they render but do nothing.
        party?.members?.any { PartyRepository.samePlayer(it.player, friendId) } == true -> MenuAction("In your party", {}, enabled = false)
        outgoing.any { PartyRepository.samePlayer(it.recipient, friendId) } -> MenuAction("Invited to party", {}, enabled = false)
        PartyRepository.canInvite(party) ->
            MenuAction("Invite to party", { PartyRepository.invite(friendId) }, "assets/polyplus/mainmenu/user-plus-01.svg")

        else -> null
    }
}

/**
 * The lookup uses the lowercased id, but setMemberVolume receives the id as it stands.
 */
@Composable
private fun MemberVolume(player: String) {
    // Stored volumes are factors (1 = 100%); a player without one plays at full volume.
    val volume = PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f
    // Keyed on player so the change callback is rebuilt only when the row's player changes.
    val onChange = remember(player) { { raw: Float ->
        val next = (raw / 100f).coerceIn(0f, 2f)
        PartyVoiceSettings.setMemberVolume(player, next)
    } }
    VolumeRow(volume * 100f, onChange = onChange)
}

/**
 * Compact volume slider.
 *
 * @param label leading caption, omitted when `null`
 * @param onRelease fires when the user lets go of the slider
 */
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    // Runs onRelease, then plays a click.
    val release = remember(onRelease) { {
        // The caller's release work runs before the click sound.
        onRelease()
        playUiSound(UiSound.Click)
    } }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (label != null) {
            Text(label, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The slider value is in percent over 0..200. onChange receives that raw percent on every
        // move; release fires once when the drag ends.
        Slider(
            value = percent,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            valueRange = 0f..200f,
            steps = 5f,
            onValueChangeFinished = release,
        )
        // The readout rounds to a whole percent; for example, 87.6 shows as "88%".
        Text("${percent.roundToInt()}%", style = OneConfigTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Volume slider row for the voice input or output device; the value is saved when the slider is released.
@Composable
fun DeviceVolume(
    input: Boolean,
    modifier: Modifier = Modifier.padding(horizontal = 10.dp),
    label: String = "Volume"
) {
    // Keyed on input, so switching between microphone and speaker reloads the stored volume.
    // Between changes, the state holds the slider position.
    var percent by remember(input) { mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume()) }
    // Each move applies the volume at once, but saveVolumes only runs on release, so a drag
    // persists once rather than on every step.
    VolumeRow(percent, modifier, label, onRelease = PartyVoiceSettings::saveVolumes) {
        percent = it
        if (input) PartyVoiceSettings.setInputVolume(it) else PartyVoiceSettings.setOutputVolume(it)
    }
}

@Composable fun VoiceModeChips(party: Party) {
    // Non-leaders see the chips disabled. The onSelect guard also ignores their picks.
    val leader = PartyRepository.isLeader(party)
    val modes = listOf(
        TabItem(PartyVoiceMode.Party, "Everyone"),
        TabItem(PartyVoiceMode.Proximity, "Proximity"),
    )
    // Any mode other than Proximity is shown as "Everyone".
    val selected = if (party.settings.voiceMode == PartyVoiceMode.Proximity) PartyVoiceMode.Proximity else PartyVoiceMode.Party
    // Each pick launches in a fresh scope and is not awaited, so the chip selection only moves
    // once the party's settings change.
    TabRow(items = modes, selected = selected, onSelect = { mode ->
        // Only the party leader may change the voice mode
        if (!leader) return@TabRow
        CoroutineScope(PolyCoroutineScope.SupervisorIO).launch { PartyActor.setVoiceMode(mode) }
    }, style = TabStyle.Chips, size = ChipDefaults.size, enabled = leader,)
}

@Composable private fun PartyMenuHeading(text: String) {
    Text(text = text, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,)
}

@Composable
fun PartyMenu(party: Party, onVoice: (() -> Unit)? = null, onClose: () -> Unit) {
    // null shows the menu; true / false shows the input / output device picker
    val devices = remember { mutableStateOf<Boolean?>(null) }
    val isLeader = PartyRepository.isLeader(party)

    Column(
        popup(Modifier.width(MenuWidth)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While a picker is open, it replaces the whole menu, and return@Column skips the rest.
        val picking = devices.value
        if (picking != null) {
            DevicePicker(input = picking, onBack = { devices.value = null })
            return@Column
        }
        PartyMenuHeading("Voice")
        VoiceModeChips(party)
        // The invite policy row only appears for the leader.
        if (isLeader) {
            PartyMenuHeading("Who can invite")
            TabRow(
                items = listOf(
                    TabItem(PartyInvitePolicy.Leader, "Only me"),
                    TabItem(PartyInvitePolicy.Members, "Everyone"),
                ),
                selected = if (party.settings.invitePolicy == PartyInvitePolicy.Members) PartyInvitePolicy.Members else PartyInvitePolicy.Leader,
                onSelect = it@{ PartyRepository.setInvitePolicy(it) },
                style = TabStyle.Chips,
                size = ChipDefaults.size,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // With an onVoice handler, a single entry closes the menu and hands off. Otherwise,
            // device pickers and volume sliders are shown inline.
            if (onVoice != null) {
                MenuItem("Voice and devices", icon = "assets/polyplus/mainmenu/settings-02.svg", size = MenuItemSize.Regular, onClick = { onClose(); onVoice() })
            } else {
                // A blank device label is shown as "Default".
                MenuItem("Microphone: ${PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }}", icon = "assets/polyplus/mainmenu/microphone-01.svg", size = MenuItemSize.Regular, onClick = { devices.value = true })
                DeviceVolume(input = true)
                MenuItem("Speaker: ${PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }}", icon = "assets/polyplus/mainmenu/headphones-02.svg", size = MenuItemSize.Regular, onClick = { devices.value = false })
                DeviceVolume(input = false)
            }
            // Leaving closes the menu and leaves immediately, with no confirmation. Disbanding, by
            // contrast, asks first.
            MenuItem("Leave party", icon = "assets/polyplus/mainmenu/x-close.svg", size = MenuItemSize.Regular, onClick = { onClose(); PartyRepository.leave() })
            if (isLeader) {
                // Only the leader can disband. The menu closes before the confirm, and disband
                // runs only on confirm.
                MenuItem("Disband party", icon = "assets/polyplus/mainmenu/trash-01.svg", size = MenuItemSize.Regular, danger = true, colorOverride = kitDangerColor, onClick = {
                    onClose()
                    Confirm.ask(title = "Disband party?", body = "Everyone will be removed from the party.", confirmText = "Disband", onConfirm = { PartyRepository.disband() }, icon = "trash")
                })
            }
        }
    }
}

@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    // Picking a device calls onBack too, so a choice returns straight to the menu.
    PartyMenuHeading(if (input) "Microphone" else "Speaker")
    DeviceOptions(input = input, onPicked = onBack)
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/**
 * Lists the available mics or speakers.
 */
@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // The device list is enumerated once per input kind while the picker stays composed. Devices
    // added after it opens do not appear until it is reopened.
    val options = remember(input) {
        if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices()
    }
    // The current device is read on every recomposition, so the selection mark follows the
    // setting.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()

    ScrollFade(
        modifier = Modifier,
        gap = 2.dp,
        maxHeight = 260.dp,
        fadeColor = OneConfigTheme.current.pageBackground,
    ) {
        deviceOptionsContent(
            options = options,
            input = input,
            onPicked = onPicked,
            current = current,
            scope = this,
        )
    }
}

/**
 * Shows the voice notice while it is open, then the party's other dialogs.
 */
@Composable
fun PartyDialogs() {
    // Only the voice notice is gated here. Each of the other dialogs returns early when it has
    // nothing to show.
    val voice = PartyVoice.ui.collectAsState().value
    if (voice.noticeOpen) VoiceNoticeDialog()
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
}

// An incoming party invite, with buttons to join or decline it.
@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    val names by PlayerNamesRepository.names.collectAsState()
    // The callbacks are remembered per invite, so they stay stable across recompositions of the
    // same card.
    PartyCard(
        invite.sender,
        names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender),
        "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        "Decline",
        remember(invite) { { PartyRepository.decline(invite) } },
        "Join party",
        remember(invite) { { PartyRepository.accept(invite) } },
        modifier,
    )
}

// You were invited to another party while in a party of your own. Accepting leaves yours.
@Composable
private fun ConfirmLeaveDialog() {
    // Shows only while confirmLeave holds an invite. Both buttons answer through confirmAccept,
    // with true to leave and join, or false to stay.
    val invite = PartyRepository.confirmLeave.collectAsState().value ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val who = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    ConfirmDialog(
        title = "You're already in a party",
        description = "Leave it and join $who's party?",
        confirmText = "Leave and join",
        onConfirm = remember { { PartyRepository.confirmAccept(true) } },
        onCancel = remember { { PartyRepository.confirmAccept(false) } },
    )
}

// What joining a party does to the world you're in.
private fun leaveWorldText(pending: PartyJoin.Pending): String = when (pending.here) {
    // The message depends on the kind of world the player is in. A server with no known address
    // falls back to the generic "this world" wording.
    PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
    PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
    PartyJoin.Here.SERVER -> pending.address
        ?.let { "You leave $it and join ${pending.target}." }
        ?: "You leave this world and join ${pending.target}."
}

// The world you're in is about to be given up for a party, so that trade is shown before it happens.
@Composable
private fun LeaveWorldDialog() {
    // Shows only while a join is pending. Dismissing the dialog cancels the join, the same as the
    // cancel button.
    val pending = PartyJoin.pending ?: return
    // A non-null problem turns the dialog into an error that only offers closing.
    val problem = pending.problem
    val cancel = remember { PartyJoin::cancel }
    ModalDialog(
        onDismissRequest = cancel,
        title = { leaveWorldTitle(problem) },
        buttons = { leaveWorldButtons(problem, pending, this) },
    ) {
        leaveWorldBody(problem, pending, this)
    }
}

// Tells the player how party voice is carried before the microphone is used.
@Composable
private fun VoiceNoticeDialog() {
    // Confirming accepts the notice and joins voice. Cancelling only dismisses it.
    ConfirmDialog(
        title = "Party voice",
        description = "Voice goes through Epic Online Services. On Linux, and when that isn't available, it goes peer-to-peer through Epic relays. Your microphone only turns on when you join voice.",
        confirmText = "Join voice",
        onConfirm = remember { { PartyVoice.acceptNotice() } },
        onCancel = remember { PartyVoice::dismissNotice },
        iconAsset = "assets/polyplus/mainmenu/microphone-01.svg",
    )
}

/**
 * The party action for a Friends tab row, built from the current party and
 * its outgoing invites. Shows an empty spacer when there is no action.
 */
@Composable
fun PartyInvitePrompt(
    friendId: String,
    modifier: Modifier = Modifier,
    /** A row's dominant action: renders as the primary CTA (while enabled) with no leading glyph. */
    filled: Boolean = false,
) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // No applicable action renders an empty Spacer instead of a button.
    val item = partyInviteItem(friendId, party, outgoing) ?: run {
        Spacer(Modifier)
        return
    }
    // A filled prompt drops the icon. It only becomes Primary while enabled, so the disabled
    // placeholders keep the Secondary style.
    OptionalIconTextButton(
        item.label,
        item.icon.takeUnless { filled },
        item.onClick,
        modifier,
        if (filled && item.enabled) ControlStyle.Primary else ControlStyle.Secondary,
        item.enabled,
    )
}

/** Asks whether to share the pending lobby scene with the party; the answer goes back to [PartyScene]. */
@Composable
private fun PartySceneConsent() {
    // Shows only while PartyScene has a consent prompt. Either answer, including choosing a
    // built-in scene, goes back through answerConsent.
    val offer = PartyScene.consentPrompt ?: return
    ConfirmDialog(
        title = "Share this scene?",
        description = "Show your party this spot from ${offer.label}? They'll see the blocks around it.",
        onConfirm = { PartyScene.answerConsent(true) },
        onCancel = { PartyScene.answerConsent(false) },
        confirmText = "Share",
        cancelText = "Use a built-in scene",
    )
}

@Composable
private fun OptionalIconTextButton(
    text: String,
    icon: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    style: ControlStyle,
    enabled: Boolean,
) {
    // The icon argument is only passed when one is present; otherwise, the call without an icon is
    // used.
    if (icon != null) {
        TextButton(text, icon = icon, onClick = onClick, modifier = modifier, style = style, size = ControlSize.Large, enabled = enabled)
    } else {
        TextButton(text, onClick = onClick, modifier = modifier, style = style, size = ControlSize.Large, enabled = enabled)
    }
}

private fun partyCellsVoice(voice: State<PartyVoice.Ui>): PartyVoice.Ui = voice.value

private fun partyCellsNames(names: State<Map<String, String>>): Map<String, String> = names.value

// Backing value of a device volume slider.
private fun deviceVolumePercent(percent: MutableState<Float>): Float = percent.value

private fun setDeviceVolumePercent(percent: MutableState<Float>, value: Float) {
    percent.value = value
}

// The slider works in percent; the stored setting is a fraction.
private fun memberVolumeChanged(player: String, percent: Float) {
    PartyVoiceSettings.setVolume(player, percent / 100f)
}

private fun deviceVolumeChanged(input: Boolean, percent: MutableState<Float>, value: Float) {
    setDeviceVolumePercent(percent, value)
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}

private fun invitePickerFriends(friends: State<List<Friend>>): List<Friend> = friends.value

private fun invitePickerMore(more: State<Boolean>): Boolean = more.value

private fun invitePickerLoading(loading: State<Boolean>): Boolean = loading.value

private fun invitePickerOutgoing(outgoing: State<List<PartyInvite>>): List<PartyInvite> = outgoing.value

private fun invitePickerNames(names: State<Map<String, String>>): Map<String, String> = names.value

private fun partyMenuDevices(devices: MutableState<Boolean?>): Boolean? = devices.value

private fun setPartyMenuDevices(devices: MutableState<Boolean?>, b: Boolean?) {
    devices.value = b
}

private fun partyDialogsVoice(voice: State<PartyVoice.Ui>): PartyVoice.Ui = voice.value

private fun partyInviteCardNames(names: State<Map<String, String>>): Map<String, String> = names.value

private fun confirmLeaveDialogPending(pending: State<PartyInvite?>): PartyInvite? = pending.value

private fun confirmLeaveDialogNames(names: State<Map<String, String>>): Map<String, String> = names.value

/**
 * The invitable candidates: friends not already in the party, sorted by name. Each row shows
 * "Invite", or "Cancel invite" while an outgoing invite to that friend is pending.
 */
@Composable
fun InvitePicker(party: Party?) {
    // Without a party, nothing is rendered.
    if (party == null) return
    val outgoing by collectState { PartyRepository.outgoingInvites }
    val names by collectState { PlayerNamesRepository.names }
    // Keeps roster friends who can party and are not already members, sorted by lowercased player
    // id.
    val candidates = SocialRepository.roster.value.filter { friend ->
        friend.canParty &&
            party.members.none { PartyRepository.samePlayer(it.player, friend.player) }
    }.sortedBy { it.player.lowercase() }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Invite friends",
            style = OneConfigTheme.current.typography.bodyBold,
        )
        // With no candidates, the hint replaces the list, and return skips the scroll area.
        if (candidates.isEmpty()) {
            Text(
                "Add some friends to invite them to your party",
                color = OneConfigTheme.current.mutedText,
            )
            return
        }
        ScrollFade {
            candidates.forEach { friend ->
                // A pending outgoing invite to this friend turns the row's button into "Cancel invite".
                val invite = outgoing.firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The head is seeded from the player id, so it does not change when the
                    // display name changes.
                    PlayerHead(seedOf(friend.player), 28.dp, Modifier, shape = headShape(28.dp))
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Text(
                            names[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            if (friend.online) "Online" else "Offline",
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The cancel callback is remembered per invite, and the invite callback per
                    // friend.
                    if (invite != null) {
                        TextButton(
                            "Cancel invite",
                            remember(invite) { { PartyRepository.cancel(invite) } },
                            Modifier,
                            size = ControlSize.Large,
                        )
                    } else {
                        TextButton(
                            "Invite",
                            remember(friend) { { PartyRepository.invite(friend.player) } },
                            Modifier,
                            style = ControlStyle.Primary,
                            size = ControlSize.Large,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Voice mode select: sends the new mode when the leader picks one.
 */
private fun voiceModeSelected(leader: Boolean, mode: PartyVoiceMode) {
    if (leader) PartyRepository.setVoiceMode(mode)
}

/**
 * A device list entry is marked selected when it equals the current setting, so a blank stored
 * device highlights "Default". Choosing an entry stores it, then calls onPicked.
 */
@Composable
private fun ColumnScope.DeviceOptionItems(
    options: List<String>,
    input: Boolean,
    current: String,
    onPicked: () -> Unit,
) {
    // The empty entry stands for the system default device.
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            remember(input, option, onPicked) {
                {
                    if (input) {
                        PartyVoiceSettings.setInputDevice(option)
                    } else {
                        PartyVoiceSettings.setOutputDevice(option)
                    }
                    onPicked()
                }
            },
            size = MenuItemSize.Compact,
            selected = option == current,
        )
    }
}

@Composable
private fun LeaveWorldTitle(problem: String?) {
    // Any problem text switches the title to an error.
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
}

@Composable
private fun RowScope.LeaveWorldButtons(problem: String?, pending: PartyJoin.Pending) {
    // The left button cancels the join whether it reads "Close" or "Cancel".
    TextButton(
        if (problem != null) "Close" else "Cancel",
        remember { PartyJoin::cancel },
    )
    // The confirm button only exists when there is no problem. It stays disabled, reading
    // "Checking...", until the pending join is ready.
    if (problem == null) {
        TextButton(
            if (pending.ready) "Leave and join" else "Checking...",
            remember { PartyJoin::confirm },
            style = ControlStyle.Primary,
            enabled = pending.ready,
        )
    }
}

@Composable
private fun ColumnScope.LeaveWorldBody(problem: String?, pending: PartyJoin.Pending) {
    // A problem is shown in the danger colour in place of the usual explanation of what leaving
    // does.
    Text(
        problem ?: leaveWorldText(pending),
        color = if (problem != null) socialDangerText else OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.body,
    )
}

fun onInvitePolicyPicked(it: PartyInvitePolicy) {
    PartyRepository.setInvitePolicy(it)
}
