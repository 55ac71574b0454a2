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

/** Short text for where a member currently is. */
internal fun locationLabel(state: MemberState?, online: Boolean): String {
	// Offline wins over any reported state; an online member with no location reads "Online".
	if (!online) return "Offline"
	val location = state?.location ?: return "Online"
	return when (location.kind) {
		LocationKind.Menu -> "In menu"
		LocationKind.Singleplayer -> "Singleplayer"
		LocationKind.Server -> location.display?.let { "On $it" } ?: "On a server"
		LocationKind.HostedWorld -> "In a hosted world"
		LocationKind.Unknown -> "Online"
	}
}

/** Voice status text, or null when the member isn't in voice. */
private fun voiceLabel(member: PartyMember?, state: MemberState?): String? {
	// The first matching flag wins, so a blocked mic hides a leader mute, deafened or muted.
	val voice = state?.voice ?: return null
	if (!voice.inVoice) return null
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
	val voice by PartyVoice.ui.collectAsState()
	val names by PlayerNamesRepository.names.collectAsState()
	val self = PartyRepository.self(party)
	// Live voice flags from PartyVoice replace the reported ones, so the local cell shows the
	// current mic state rather than what was last sent.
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
	// If the local player isn't found in the party, the id falls back to the repository's local id
	// and member stays null.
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
	// Detail precedence for others: offline first, then voice status, then location, so an offline
	// member never shows a stale voice or location line.
	val others = PartyRepository.others(party).map { member ->
		val state = member.state
		// A leader hard mute marks the cell muted even when the member's own voice state is absent
		// or not in voice.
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
	// The local player always comes first, ahead of the rest.
	return listOf(local) + others
}

/** Popovers rise above their anchor, aligned to its start or end edge. */
@Composable
internal fun rememberAbove(alignEnd: Boolean = false): PopupPositionProvider = rememberAnchoredPosition(
	placement = if (alignEnd) Placement.AboveEnd else Placement.AboveStart,
	gap = PopoverGap,
)

/**
 * Yields an address only for another member on a server with a display value; the local player,
 * other location kinds and unnamed servers yield null.
 */
private fun joinable(cell: PartyCell): String? {
	if (cell.self) return null
	val location = cell.state?.location ?: return null
	if (location.kind != LocationKind.Server) return null
	val address = location.display ?: return null
	// Nothing to join when the local player is already on the same server.
	if (location.key != null && location.key == PartyPresence.local.location.key) return null
	return address
}

/**
 * A hosted world takes precedence over any server address, and its entry is shown but disabled
 * while busy.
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
	val address = joinable(cell) ?: return null
	return MenuAction("Join ${cell.name}", { onClose(); host.joinAddress(address) }, "assets/polyplus/mainmenu/log-in-04.svg")
}

/** Mute that only affects what the local player hears. */
internal fun memberMuteItem(cell: PartyCell): MenuAction? {
	if (cell.self) return null
	// Mute keys are compared lowercased, so ids differing only in case share one entry.
	val muted = cell.id.lowercase() in PartyVoiceSettings.memberMutes
	return MenuAction(
		label = if (muted) "Unmute for me" else "Mute for me",
		onClick = { PartyVoiceSettings.toggleMute(cell.id) },
		iconUrl = if (muted) "assets/polyplus/mainmenu/microphone-01.svg" else "assets/polyplus/mainmenu/microphone-off-01.svg",
	)
}

/** Leader-only management of another member. */
internal fun memberLeaderItems(party: Party, cell: PartyCell, onClose: () -> Unit = {}): List<MenuAction> {
	if (!PartyRepository.isLeader(party) || cell.self) return emptyList()
	// A cell without a party member counts as not hard-muted, so the entry offers to mute.
	val hardMuted = cell.member?.voiceHardMuted ?: false
	return listOf(
		MenuAction("Make leader", { onClose(); PartyRepository.makeLeader(cell.id) }),
		MenuAction(
			label = if (hardMuted) "Let them talk" else "Mute their voice for everyone",
			onClick = { PartyRepository.setHardMuted(cell.id, !hardMuted) },
		),
		MenuAction("Remove from party", {
			// The menu closes before the confirmation opens, and the kick runs only on confirm.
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
	// A blocked player gets neither the add nor the block entry.
	if (FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, cell.id) }) return emptyList()
	val isFriend = FriendsRepository.friends.value.any { PartyRepository.samePlayer(it.player, cell.id) }
	val pending = (FriendsRepository.incomingRequests.value + FriendsRepository.outgoingRequests.value)
		.any { PartyRepository.samePlayer(it.player, cell.id) }
	// listOfNotNull drops the add entry when takeUnless returns null for friends or pending
	// requests in either direction.
	return listOfNotNull(
		MenuAction(
			label = "Add friend",
			onClick = { FriendsRepository.sendRequest(cell.id) { SocialNotices.emit("Friend request sent to ${cell.name}") } },
			iconUrl = "assets/polyplus/mainmenu/user-plus-01.svg",
		).takeUnless { isFriend || pending },
		blockMenuItem(cell.name) { FriendsRepository.block(cell.id) },
	)
}

internal val PartyPopoverWidth = 260.dp
private val MenuWidth = 280.dp
private val PickerWidth = 300.dp
private val PartyCardWidth = 300.dp

/** Gap between a popover and its anchor. */
private val PopoverGap = 14.dp

private const val PERCENT = 100f
private const val SLIDER_MAX_PERCENT = 200f
private const val SLIDER_STEP_PERCENT = 5f
