/*
 * Builds the row models and per-member menu entries for the party social panel. partyCells merges
 * party data, presence, the local voice session, collected player names and voice link quality
 * into PartyCell rows, with the local player first. The menu builders read those cells and return
 * MenuAction entries, or null or empty when an action does not apply. Their callbacks call into
 * PartyRepository, PartyVoiceSettings and LeaderFollow, so every change goes through those objects
 * and the UI only reflects their state.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import org.melmevik.design.ui.components.Confirm
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.rememberAnchoredPosition
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.MemberState
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.party.LeaderFollow
import org.melmevik.polyplus.client.party.LinkQuality
import org.melmevik.polyplus.client.party.PartyPresence
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.party.VoiceLink
import org.melmevik.polyplus.client.party.VoiceLinks
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Shared sizes of the party popovers, menus and cards. */
val PartyPopoverWidth = 260.dp
private val MenuWidth = 280.dp
private val PickerWidth = 300.dp
private val PanelMenuWidth = 340.dp
private val PanelMenuHeight = 380.dp
private val PartyCardWidth = 300.dp
/**
 * Gap between the anchor and the popup, passed to rememberAnchoredPosition by rememberAbove.
 */
private val PopoverGap = 14.dp

/** Volume slider scale: 100 percent is unity, up to 200 percent in steps of 5. */
private const val PERCENT = 100f
/**
 * At 5-percent steps, the range up to 200 holds 40 increments, with 100 in the middle.
 */
private const val SLIDER_MAX_PERCENT = 200f
private const val SLIDER_STEP_PERCENT = 5f

/** The two icons the member sound mute entry toggles between. */
private const val SOUNDS_ON_ICON = "assets/polyplus/mainmenu/volume-max.svg"
private const val SOUNDS_OFF_ICON = "assets/polyplus/mainmenu/volume-x.svg"

/**
 * Short human-readable location for a party member's state. Offline wins over everything.
 */
fun locationLabel(state: MemberState?, online: Boolean): String {
    // Checked before the location so an offline member never shows a stale location.
    if (!online) return "Offline"
    // With no presence state or no location, an online member reads just "Online".
    val loc = state?.location ?: return "Online"
    return when (loc.kind) {
        LocationKind.Singleplayer -> "Singleplayer"
        // A server with no display name reads "On a server".
        LocationKind.Server -> "On ${loc.display ?: "a server"}"
        LocationKind.HostedWorld -> "In a hosted world"
        LocationKind.Menu -> "In menu"
        LocationKind.Unknown -> "Online"
    }
}

/** A member's party-voice state as one short line, null when they are not in party voice. */
private fun voiceLabel(member: PartyMember?, state: MemberState?): String? {
    // Precedence follows the when order, so a member who is both muted and deafened reads
    // "Deafened".
    val voice = state?.voice ?: return null
    if (!voice.inVoice) return null
    return when {
        voice.micBlocked -> "Can't talk (mic blocked)"
        // The hard mute lives on the member, not the presence state, so a null member skips this
        // case.
        member?.voiceHardMuted == true -> "Muted by leader"
        voice.deafened -> "Deafened"
        voice.muted -> "Muted"
        else -> "In voice"
    }
}

/**
 * The renderable party rows: the local player first, then every other member.
 */
@Composable
fun partyCells(party: Party): List<PartyCell> {
    // Collected as state so the rows re-render when voice, names or links change.
    val ui by PartyVoice.ui.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    val links by VoiceLinks.links.collectAsState()
    // self may be null; the row id then falls back to PartyRepository.localId().
    val self = PartyRepository.self(party)
    // The local row takes its voice state from the local voice session rather than the presence.
    val selfState = PartyPresence.local.let { base ->
        base.copy(
            voice = base.voice.copy(
                inVoice = ui.inVoice,
                muted = ui.muted,
                deafened = ui.deafened,
                micBlocked = ui.micBlocked
            )
        )
    }
    // Outside voice the self row's label falls back to "You", and voiceMuted stays false because
    // it requires ui.inVoice.
    val selfCell = PartyCell(
        id = self?.player ?: PartyRepository.localId(),
        name = ClientPlatform.localPlayerName(),
        self = true,
        leader = PartyRepository.isSelf(party.leader),
        member = self,
        state = selfState,
        voice = voiceLabel(self, selfState) ?: "You",
        talking = ui.talking,
        voiceMuted = ui.inVoice && (ui.muted || ui.deafened || ui.micBlocked)
    )
    val others = PartyRepository.others(party).map { member ->
        val state = member.state
        // Link quality to this member, keyed by their EOS product user id; only kept while both are in voice.
        val link = member.eosProductUserId?.let { links[it] }?.takeIf { ui.inVoice && state?.voice?.inVoice == true }
        val voice = when {
            // An offline member reads "Offline" even if their last presence still claims voice.
            !member.online -> "Offline"
            else -> voiceLabel(member, state) ?: locationLabel(state, member.online)
        }
        PartyCell(
            id = member.player,
            name = names[member.player] ?: PlayerNamesRepository.nameOr(member.player),
            self = false,
            leader = PartyRepository.samePlayer(member.player, party.leader),
            member = member,
            state = state,
            voice = if (link != null && link.quality != LinkQuality.Good) "$voice · ${linkLabel(link)}" else voice,
            talking = member.player in ui.speaking,
            // Muted, deafened, mic-blocked, or muted by the leader.
            voiceMuted = state?.voice?.let { it.inVoice && (it.muted || it.deafened || it.micBlocked) } == true || member.voiceHardMuted,
            link = link
        )
    }
    return listOf(selfCell) + others
}

/** Popup position above the anchor, aligned to its start or its end. */
@Composable
fun rememberAbove(alignEnd: Boolean = false): PopupPositionProvider = rememberAnchoredPosition(
    if (alignEnd) Placement.AboveEnd else Placement.AboveStart,
    PopoverGap
)

/** The server a member can be joined at, null for the local player, non-servers, or the server we are already on. */
private fun joinable(cell: PartyCell): String? {
    // Each guard returns null, so any missing piece of location hides the Join entry.
    if (cell.self) return null
    val loc = cell.state?.location ?: return null
    if (loc.kind != LocationKind.Server) return null
    val display = loc.display ?: return null
    // When either key is null no comparison is made and the server stays joinable.
    if (loc.key != null && loc.key == PartyPresence.local.location.key) return null
    return display
}

/**
 * The 'Join' entry for a member: their hosted world when LeaderFollow has one for them, otherwise
 * their server. Null when neither applies.
 */
fun memberJoinItem(host: SocialHost, cell: PartyCell, onClose: () -> Unit = {}): MenuAction? {
    // A hosted world takes precedence, so a member with both a hosted world and a server gets only
    // the world entry.
    LeaderFollow.hostedFor(cell.id)?.let { hosted ->
        return MenuAction(
            hosted.status ?: "Join ${cell.name}'s world",
            {
                // The menu closes before the join starts; the entry is disabled while hosted.busy,
                // and hosted.status replaces the label when set.
                onClose()
                LeaderFollow.joinHosted()
            },
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            enabled = !hosted.busy
        )
    }
    val address = joinable(cell) ?: return null
    return MenuAction("Join ${cell.name}", { onClose(); joinAddress(host, address) }, icon = "assets/polyplus/mainmenu/log-in-04.svg")
}

/**
 * Silence one member only for me (a local voice mute, no effect on anyone else). Returns null for the
 * local player.
 */
fun memberMuteItem(cell: PartyCell): MenuAction? {
    if (cell.self) return null
    // The lookup lowercases the id, so memberMutes must hold lowercased ids; toggleMute receives
    // the id unchanged.
    val muted = cell.id.lowercase() in PartyVoiceSettings.memberMutes
    return MenuAction(
        if (muted) "Unmute for me" else "Mute for me",
        { PartyVoiceSettings.toggleMute(cell.id) },
        icon = if (muted) "assets/polyplus/mainmenu/microphone-01.svg" else "assets/polyplus/mainmenu/microphone-off-01.svg"
    )
}

/** The label for a link quality. */
fun linkLabel(link: VoiceLink): String = when (link.quality) {
    LinkQuality.Good -> "Good connection"
    LinkQuality.Fair -> "Unstable connection"
    LinkQuality.Poor -> "Bad connection"
}

/**
 * Silence one member's sounds only for me (the counterpart of [memberMuteItem]). Returns null for the
 * local player.
 */
fun memberSoundMuteItem(cell: PartyCell): MenuAction? {
    if (cell.self) return null
    // Unlike the voice mute, the id is passed to isSoundMuted unchanged.
    val muted = PartyVoiceSettings.isSoundMuted(cell.id)
    return MenuAction(
        if (muted) "Unmute their sounds" else "Mute their sounds",
        { PartyVoiceSettings.toggleSoundMute(cell.id) },
        icon = if (muted) SOUNDS_ON_ICON else SOUNDS_OFF_ICON
    )
}

/** The leader-only actions for a non-self member, empty for non-leaders or the local player. */
fun memberLeaderItems(party: Party, cell: PartyCell, onClose: () -> Unit = {}): List<MenuAction> {
    // Non-leaders get nothing, and a leader gets nothing on their own row.
    if (!PartyRepository.isLeader(party) || cell.self) return emptyList()
    return buildList {
        add(MenuAction("Make leader", { onClose(); PartyRepository.makeLeader(cell.id) }))
        // A missing member counts as not muted, and the click sends the opposite of the current
        // value.
        val muted = cell.member?.voiceHardMuted ?: false
        add(MenuAction(if (muted) "Let them talk" else "Mute their voice for everyone", {
            // This callback and the sound one do not call onClose, so the menu stays open after
            // toggling.
            PartyRepository.setHardMuted(cell.id, !muted)
        }))
        // Silence their sounds party-wide, alongside the voice hard mute.
        val soundsMuted = cell.member?.soundboardMuted ?: false
        add(MenuAction(if (soundsMuted) "Let them play sounds" else "Mute their sounds for everyone", {
            // Sets the party-wide soundboard mute, separate from the local one in
            // memberSoundMuteItem.
            PartyRepository.setSoundboardMuted(cell.id, !soundsMuted)
        }))
        add(MenuAction("Remove from party", {
            onClose()
            // The kick only runs when the dialog is confirmed; closing the dialog leaves the
            // member in the party.
            Confirm.ask("Remove ${cell.name}?", "They will be removed from the party.", "Remove", {
                PartyRepository.kick(cell.id)
            }, cancelLabel = "close")
        }, danger = true, color = kitDangerColor))
    }
}
