package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.ConfirmPrompt
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.PartyPresence
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

val PartyPopoverWidth = 260.dp

private val PartyCardWidth = 300.dp
private val PickerWidth = 300.dp
private val MenuWidth = 280.dp

// Voice volume slider, in percent.
private const val PERCENT = 100f
private const val SLIDER_MAX_PERCENT = 200f
private const val SLIDER_STEP_PERCENT = 5f
private const val SLIDER_WIDTH = 130f

// Server address a member can be followed to, unless it is the server we are already on.
private fun joinable(cell: PartyCell): String? {
    // The local player is never a join target.
    if (cell.self) return null
    val location = cell.state?.location ?: return null
    if (location.kind != LocationKind.Server) return null
    val address = location.display ?: return null
    // A null key never matches, so a server without a key is still offered even if we are on it.
    if (location.key != null && location.key == PartyPresence.local.location.key) return null
    return address
}

fun locationLabel(state: MemberState?, online: Boolean): String {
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

private fun voiceLabel(member: PartyMember?, state: MemberState?): String? {
    val voice = state?.voice ?: return null
    if (!voice.inVoice) return null
    // Only the first match is shown. A blocked mic outranks a leader hard-mute, and deafened
    // outranks muted.
    return when {
        voice.micBlocked -> "Can't talk (mic blocked)"
        member?.voiceHardMuted == true -> "Muted by leader"
        voice.deafened -> "Deafened"
        voice.muted -> "Muted"
        else -> "In voice"
    }
}

// Local player first, then the other members.
@Composable
fun partyCells(party: Party): List<PartyCell> {
    val voice by PartyVoice.ui.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    val self = PartyRepository.self(party)
    // Voice state lives on PartyVoice.ui, not on the local presence.
    val localState = PartyPresence.local.let {
        it.copy(
            voice = it.voice.copy(
                inVoice = voice.inVoice,
                muted = voice.muted,
                deafened = voice.deafened,
                micBlocked = voice.micBlocked,
            )
        )
    }
    val local = PartyCell(
        id = self?.player ?: PartyRepository.localId(),
        name = ClientPlatform.localPlayerName(),
        self = true,
        leader = PartyRepository.isSelf(party.leader),
        member = self,
        state = localState,
        statusLabel = voiceLabel(self, localState) ?: "You",
        talking = voice.talking,
        warning = voice.inVoice && (voice.muted || voice.deafened || voice.micBlocked)
    )
    val others = PartyRepository.others(party).map { member ->
        val state = member.state
        PartyCell(
            id = member.player,
            name = names[member.player] ?: PlayerNamesRepository.nameOr(member.player),
            self = false,
            leader = PartyRepository.samePlayer(member.player, party.leader),
            member = member,
            state = state,
            statusLabel = if (!member.online) "Offline"
            else voiceLabel(member, state) ?: locationLabel(state, true),
            talking = member.player in voice.speaking,
            warning = (state?.voice?.let { it.inVoice && (it.muted || it.deafened || it.micBlocked) } == true) ||
                member.voiceHardMuted,
        )
    }
    // The local cell is always at index 0.
    return listOf(local) + others
}

// Gap between an anchor and the popup placed above it.
private const val POPOVER_GAP = 14

// Position provider that places a popup above its anchor.
@Composable
fun rememberAbove(alignEnd: Boolean = false): PopupPositionProvider {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The gap is converted to pixels once per density and alignment. For example, 14 dp at density
    // 2 gives 28 px.
    val provider = remember(density, alignEnd) {
        with(density) { AbovePosition(POPOVER_GAP.dp.roundToPx(), alignEnd) }
    }
    return provider
}

// A focusable popover that grows above its anchor.
@Composable
fun AbovePopup(alignEnd: Boolean = false, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Popup(
        popupPositionProvider = rememberAbove(alignEnd),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        content = { content() },
    )
}

// Join item for a member's hosted world, or for the server they are on.
fun memberJoinItem(host: SocialHost, cell: PartyCell, onClose: () -> Unit = {}): MenuAction? {
    // A hosted world takes precedence: the return inside let skips the server-address item
    // entirely.
    LeaderFollow.hostedFor(cell.id)?.let { hosted ->
        return MenuAction(
            title = hosted.status ?: "Join ${cell.name}'s world",
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            enabled = !hosted.busy,
        ) {
            // The menu closes before joining starts.
            onClose()
            LeaderFollow.joinHosted()
        }
    }
    val address = joinable(cell) ?: return null
    return MenuAction(
        title = "Join ${cell.name}",
        icon = "assets/polyplus/mainmenu/log-in-04.svg",
        onActivate = { onClose(); joinAddress(host, address) },
    )
}

// Local-only per-player mute; toggles PartyVoiceSettings.toggleMute.
fun memberMuteItem(cell: PartyCell): MenuAction? {
    if (cell.self) return null
    // Membership is tested on the lowercased id.
    val muted = cell.id.lowercase() in PartyVoiceSettings.memberMutes
    return MenuAction(
        title = if (muted) "Unmute for me" else "Mute for me",
        icon = if (muted) "assets/polyplus/mainmenu/microphone-01.svg"
        else "assets/polyplus/mainmenu/microphone-off-01.svg",
    ) {
        PartyVoiceSettings.toggleMute(cell.id)
    }
}

// Leader-only moderation: promote, server-mute, or kick a non-self member.
fun memberLeaderItems(party: Party, cell: PartyCell, onClose: () -> Unit = {}): List<MenuAction> =
    if (!PartyRepository.isLeader(party) || cell.self) emptyList() else {
        val hardMuted = cell.member?.voiceHardMuted ?: false
        listOf(
            MenuAction(title = "Make leader") { onClose(); PartyRepository.makeLeader(cell.id) },
            MenuAction(
                title = if (hardMuted) "Let them talk" else "Mute their voice for everyone",
            ) { PartyRepository.setHardMuted(cell.id, !hardMuted) },
            MenuAction(title = "Remove from party", danger = true) {
                // The menu closes before the confirmation prompt opens. The kick runs only on
                // confirm.
                onClose()
                ConfirmPrompt.ask(
                    title = "Remove ${cell.name}?",
                    message = "They will be removed from the party.",
                    confirmText = "Remove",
                    confirmIcon = "assets/polyplus/mainmenu/x-close.svg",
                ) { PartyRepository.kick(cell.id) }
            },
        )
    }
