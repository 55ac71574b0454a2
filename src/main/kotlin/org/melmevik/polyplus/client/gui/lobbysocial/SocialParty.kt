package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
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
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.social.FriendsRepository
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.MenuItem
import org.melmevik.design.ui.components.MenuItemSize
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import androidx.compose.runtime.remember
import kotlin.math.roundToInt
import org.melmevik.design.ui.components.Slider
import androidx.compose.runtime.mutableStateOf
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.design.ui.components.ChipDefaults
import org.melmevik.design.ui.components.TabItem
import org.melmevik.design.ui.components.TabRow
import org.melmevik.design.ui.components.TabStyle
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffect
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.design.ui.components.ConfirmDialog
import org.melmevik.design.ui.components.ModalDialog
import org.melmevik.polyplus.client.party.PartyJoin
import androidx.compose.foundation.layout.Spacer
import org.melmevik.polyplus.client.party.PartyScene
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.melmevik.design.ui.components.DialogTitle
import org.melmevik.polyplus.client.gui.gamesocial.VoiceOptions

/*
 * Builds the row models and per-member menu entries for the party social panel. partyCells merges
 * party data, presence, the local voice session, collected player names and voice link quality
 * into PartyCell rows, with the local player first. The menu builders read those cells and return
 * MenuAction entries, or null or empty when an action does not apply. Their callbacks call into
 * PartyRepository, PartyVoiceSettings and LeaderFollow, so every change goes through those objects
 * and the UI only reflects their state.
 */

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
    // Outside voice the self row's label falls back to "You", and muted stays false because
    // it requires ui.inVoice.
    val selfCell = PartyCell(
        id = self?.player ?: PartyRepository.localId(),
        name = ClientPlatform.localPlayerName(),
        self = true,
        leader = PartyRepository.isSelf(party.leader),
        member = self,
        state = selfState,
        detail = voiceLabel(self, selfState) ?: "You",
        speaking = ui.talking,
        muted = ui.inVoice && (ui.muted || ui.deafened || ui.micBlocked)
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
            detail = if (link != null && link.quality != LinkQuality.Good) "$voice · ${linkLabel(link)}" else voice,
            speaking = member.player in ui.speaking,
            // Muted, deafened, mic-blocked, or muted by the leader.
            muted = state?.voice?.let { it.inVoice && (it.muted || it.deafened || it.micBlocked) } == true || member.voiceHardMuted,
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

/** A focusable popover that grows above its anchor, aligned to its start or its end. */
@Composable
fun AbovePopup(alignEnd: Boolean = false, onDismiss: () -> Unit, content: @Composable () -> Unit) =
    Popup(rememberAbove(alignEnd), onDismiss, PopupProperties(focusable = true)) { content() }

/** A party member's popover ([MemberPopoverContent]) above their entry. */
@Composable
fun MemberPopover(host: SocialHost, party: Party, cell: PartyCell, onClose: () -> Unit) =
    AbovePopup(onDismiss = onClose) { MemberPopoverContent(host, party, cell, onClose) }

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
    return MenuAction("Join ${cell.name}", { onClose(); host.joinAddress(address) }, icon = "assets/polyplus/mainmenu/log-in-04.svg")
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

/*
 * Builds the context-menu actions that the lobby social UI shows for party members and friends.
 * Each builder reads the current snapshot values of the friends and party repositories, so a menu
 * reflects state only at the moment it is built. Player matching always goes through
 * PartyRepository.samePlayer rather than plain id equality.
 */

fun memberSocialItems(cell: PartyCell): List<MenuAction> {
    if (cell.self) return emptyList()
    // The viewer's own cell and blocked players both return before any friend-list lookups run.
    val isBlocked = FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    if (isBlocked) return emptyList() // already blocked: no social actions.

    // Offer "Add friend" only if they aren't already one and aren't mid-request in either direction.
    val isFriend = FriendsRepository.friends.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    // Incoming and outgoing requests are concatenated so that a request in either direction hides
    // "Add friend".
    val pendingRequest = (FriendsRepository.incomingRequests.value + FriendsRepository.outgoingRequests.value)
        .any { PartyRepository.samePlayer(it.player, cell.id) }
    val addFriend = if (!isFriend && !pendingRequest) {
        MenuAction(
            "Add friend",
            {
                // The notice is passed to sendRequest as a callback rather than emitted here
                // directly.
                FriendsRepository.sendRequest(cell.id) {
                    SocialNotices.emit("Friend request sent to ${cell.name}")
                }
            },
            "assets/polyplus/mainmenu/user-plus-01.svg",
        )
    } else {
        null
    }
    // listOfNotNull drops the null entry, so for an existing friend the menu holds only the block
    // action.
    return listOfNotNull(addFriend, blockMenuItem(cell.name) { FriendsRepository.block(cell.id) })
}

/** Full per-member context menu: join, mute and sound mute, then the leader's actions, then social. */
fun memberMenuItems(host: SocialHost, party: Party, cell: PartyCell): List<MenuAction> =
    listOfNotNull(
        memberJoinItem(host, cell),
        memberMuteItem(cell),
        memberSoundMuteItem(cell),
    ) +

        memberLeaderItems(party, cell) +

        memberSocialItems(cell)

/**
 * An "Invite to party" action for a friend: "In your party" once they're a member, "Invited to
 * party" while an invite is outstanding, and no entry at all when the viewer can't invite.
 */
fun partyInviteItem(
    friendId: String,
    party: Party? = PartyRepository.party.value,
    outgoing: List<PartyInvite> = PartyRepository.outgoingInvites.value,
): MenuAction? = when {
    // Membership is checked before invites, so a member who still has a stale invite shows "In
    // your party"; a null party makes the comparison with true false.
    party?.members?.any { PartyRepository.samePlayer(it.player, friendId) } == true ->
        MenuAction("In your party", {}, enabled = false)
    outgoing.any { PartyRepository.samePlayer(it.recipient, friendId) } ->
        MenuAction("Invited to party", {}, enabled = false)
    // This is reached only when the friend is neither a member nor already invited.
    PartyRepository.canInvite(party) ->
        MenuAction("Invite to party", {
            PartyRepository.invite(friendId)
        }, "assets/polyplus/mainmenu/user-plus-01.svg")
    else -> null
}

/*
 * Builds the popover shown for one party member, using only that member's PartyCell and the Party.
 * Helper functions are asked for the join, mute, sound-mute and leader actions before any layout
 * happens. The layout is a header row with the head, name, location and optional voice and link
 * lines, then only the actions that came back. The onClose callback goes only to the join and
 * leader helpers, so only those actions can close the popover.
 */

/**
 * The fixed width makes long names and link readouts end in an ellipsis instead of stretching the
 * popup.
 */
private val PartyPopoverWidth_3 = 292.dp

/** A member popover: the player head, their state, voice and link readouts, then the member's actions. */
@Composable
fun MemberPopoverContent(
    host: SocialHost,
    party: Party,
    cell: PartyCell,
    onClose: () -> Unit,
) {
    val theme = PolyTheme.current
    // A null result here leaves out that button and its volume control, and an empty leader list
    // leaves out the whole leader menu.
    val joinAction = memberJoinItem(host, cell, onClose)
    val muteItem = memberMuteItem(cell)
    val soundMuteItem = memberSoundMuteItem(cell)
    val joinIcon = joinAction?.icon
    val muteIcon = muteItem?.icon
    val leaderItems = memberLeaderItems(party, cell, onClose)
    Column(Modifier.width(PartyPopoverWidth_3).popup().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The border and the head use the same headShape(38.dp), so the speaking outline
            // follows the head's clipped outline; without speaking there is no border.
            PlayerHead(
                seedOf(cell.id),
                38.dp,
                modifier = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier,
                shape = headShape(38.dp)
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A leader's line reads as the name followed by " · Leader"; everyone else shows
                // just the name, cut to one line.
                val head = if (cell.leader) "${cell.name} \u00b7 Leader" else cell.name
                Text(head, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The local player always counts as online; others only when their member entry says so.
                val online = if (cell.self) true else cell.member?.online == true
                Text(
                    locationLabel(cell.state, online),
                    style = PolyTheme.current.typography.small,
                    color = theme.mutedText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The voice line shows only when voiceLabel returns text for this member and
                // state.
                voiceLabel(cell.member, cell.state)?.let { Text(it, style = PolyTheme.current.typography.small, color = theme.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // With no link data for the cell, the whole latency line is skipped.
                cell.link?.let { link ->
                    val linkColor = when (link.quality) {
                        LinkQuality.Good -> theme.mutedText
                        LinkQuality.Fair -> theme.warning
                        LinkQuality.Poor -> theme.error
                    }
                    // For example, rttMillis 120 and lossPercent 3 produce the link label followed
                    // by " · 120 ms · 3% lost".
                    Text(
                        "${linkLabel(link)} \u00b7 ${link.rttMillis} ms \u00b7 ${link.lossPercent}% lost",
                        style = PolyTheme.current.typography.small,
                        color = linkColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        joinAction?.let {
            // Join is the one primary-styled action; the mute buttons below use the secondary
            // style.
            OptionalIconTextButton(it.label, joinIcon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Primary, true)
        }
        muteItem?.let {
            // The volume control for cell.id appears only together with its mute button, and the
            // same applies to the sound volume below.
            MemberVolume(cell.id)
            OptionalIconTextButton(it.label, muteIcon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Secondary, true)
        }
        soundMuteItem?.let {
            MemberSoundVolume(cell.id)
            OptionalIconTextButton(it.label, it.icon, it.onClick, Modifier.fillMaxWidth(), ControlStyle.Secondary, true)
        }
        // Each leader action becomes a compact menu item whose enabled and danger flags come
        // unchanged from the helper.
        if (leaderItems.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            leaderItems.forEach { action ->
                MenuItem(action.label, action.onClick, size = MenuItemSize.Compact, enabled = action.enabled, danger = action.danger)
            }
        }
    }
}

/*
 * Per-member volume sliders for a party, built in Compose. Each member function reads that
 * player's stored multiplier from a PartyVoiceSettings map, scales it to a percentage and passes
 * it to VolumeRow. VolumeRow draws an optional label, a 0–200 slider and a rounded percent
 * readout.
 */

/**
 * Slider bounds are in percent, with 5-point snapping. Because the stored value is multiplied by
 * 100 when read, 200 here lines up with a stored 2.0.
 */
private const val VOLUME_MIN = 0f

private const val VOLUME_MAX = 200f

private const val VOLUME_STEP = 5f

@Composable
private fun MemberVolume(player: String) {
    // The lookup key is lowercased, and a player with no entry falls back to 1f, which shows as
    // 100%. A stored 0.5 shows as 50.
    val percent = ((PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f) * 100f)
    // Keying remember on player keeps the same callback across recompositions until the player
    // changes. The callback forwards the slider's raw percentage.
    val onChange = remember(player) { { p: Float -> memberVolumeChange(player, p) } }

    VolumeRow(percent = percent, onChange = onChange)
}

/**
 * How loud this player's sounds are for you, stored per player.
 */
@Composable
private fun MemberSoundVolume(player: String) {
    val percent = ((PartyVoiceSettings.soundVolumes[player.lowercase()] ?: 1f) * 100f)
    val onChange = remember(player) { { p: Float -> memberSoundVolumeChange(player, p) } }
    // The "Sounds" label sets this row apart from the default "Volume" row.
    VolumeRow(percent = percent, label = "Sounds", onChange = onChange)
}

/** A labelled volume slider (0–200%) backed by a raw percentage. Shared by the per-member sliders. */
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    /**
     * Invoked when the player lets go of the slider.
     */
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null label drops the text entirely, so the slider takes that space.
        label?.let { Text(text = it, color = PolyTheme.current.mutedText, style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // The weight makes the slider fill the width left between the label and the readout.
        // Member rows keep the no-op onRelease default.
        Slider(
            percent,
            onChange,
            modifier = Modifier.weight(1f),
            valueRange = VOLUME_MIN..VOLUME_MAX,
            valueStep = VOLUME_STEP,
            onValueChangeFinished = onRelease,
        )
        // The readout rounds to a whole number, so 37.5 shows as 38%.
        Text(text = "${percent.roundToInt()}%", style = PolyTheme.current.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Keeps the slider's percent in Compose state, seeded from PartyVoiceSettings, and writes each
 * change straight to that device's setting.
 */

// Volume row for the input or output device; the volumes are saved when the slider is released.
@Composable
fun DeviceVolume(input: Boolean, modifier: Modifier = Modifier.padding(horizontal = 10.dp), label: String? = "Volume") {
    // Keyed on input so that switching devices re-reads the stored volume instead of keeping the
    // other device's value.
    val percentState = remember(input) {
        mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume())
    }
    VolumeRow(
        percent = percentState.value,
        modifier = modifier,
        label = label,
        onRelease = remember { PartyVoiceSettings::saveVolumes },
        onChange = remember(percentState, input) {
            { percent ->
                val rounded = percent.roundToInt()
                // Storing the rounded value makes the slider snap to whole percents: 42.6 becomes
                // 43 both on screen and in the settings.
                percentState.value = rounded.toFloat()
                if (input) {
                    PartyVoiceSettings.setInputVolume(rounded.toFloat())
                } else {
                    PartyVoiceSettings.setOutputVolume(rounded.toFloat())
                }
            }
        },
    )
}

/*
 * Shows a fixed-width popup for inviting friends to the player's party, or to a new one when there
 * is none. Live state comes from the friends, paging, outgoing-invite and player-name repositories
 * through collectAsState, so any change in them recomposes the panel. Friends already in the party
 * are filtered out and the rest are sorted. The rows go into a ScrollFade that is given the paging
 * state and the loadMore callback. Each row's button sends one invite through PartyRepository and
 * turns into Pending while that player is in the outgoing invites.
 */

/** The friend picker panel: lists the friends that are not in the party yet, online ones first. */
@Composable
fun InvitePicker(party: Party?) {
    // This is the whole loaded friends list, not only the candidates, so friends.size passed to
    // ListPaging counts party members too.
    val friends by FriendsRepository.friends.collectAsState()
    // hasMore and loading are only read here to build the ListPaging that goes to ScrollFade with
    // loadMore.
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    // Matched with a plain `in` on friend.player, unlike the member check, which goes through
    // PartyRepository.samePlayer.
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    // With a null party the list is empty, so every friend becomes a candidate.
    val members = party?.members.orEmpty()
    // everyone that is not already in the party is inviteable; offline friends stay in the list
    // too, sorted after the online ones and then by name
    val candidates = friends
        .filter { members.none { member -> PartyRepository.samePlayer(member.player, it.player) } }
        .sortedWith(compareByDescending<Friend> { it.online }
            .thenBy { (names[it.player] ?: it.player).lowercase() })
    // the card keeps a fixed width no matter what is inside
    Column(
        modifier = Modifier.width(PickerWidth).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // title left / count right
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Invite to party",
                Modifier.weight(1f),
                style = PolyTheme.current.typography.heading.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // coerceAtLeast(1) keeps the count from reading 0, so no party shows "1 of 8" and a
            // three-member party shows "3 of 8".
            Text(
                "${members.size.coerceAtLeast(1)} of 8",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This happens when no friends are loaded or every friend is already a member. The
        // ScrollFade below is still composed, just with no rows.
        if (candidates.isEmpty()) {
            Text(
                "No friends to invite yet",
                color = PolyTheme.current.mutedText,
                style = PolyTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // the panel caps at 280dp, more friends scroll and the next page loads on demand
        ScrollFade(
            Modifier,
            6.dp,
            280.dp,
            PolyTheme.current.pageBackground,
            ListPaging(more, loading, friends.size, true, FriendsRepository.friendsPaging::loadMore),
        ) {
            for (friend in candidates) {
                // Without a cached name, the raw player value is shown, which is the same fallback
                // the sort key uses.
                val name = names[friend.player] ?: friend.player
                // An offline friend named Alex shows as "Alex (Offline)".
                val label = if (friend.online) name else "$name (Offline)"
                // The pill flips to Pending only when outgoing holds this player, not at the
                // moment of the click.
                val pending = outgoing.any { PartyRepository.samePlayer(it.recipient, friend.player) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Online friends are drawn in the accent color, and offline ones in plain
                    // text.
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = if (friend.online) PolyTheme.current.accent else PolyTheme.current.text,
                        style = PolyTheme.current.typography.body,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // "Pending" once the request is out and awaiting an answer; it dims the
                    // button and blocks asking twice
                    StatusPill(
                        text = if (pending) "Pending" else "Invite",
                        modifier = Modifier.padding(end = 8.dp),
                        muted = !friend.online && !pending,
                        action = pending,
                        enabled = !pending,
                        onClick = {
                            // offline friends still get the request
                            PartyRepository.invite(friend.player)
                        }
                    )
                }
            }
        }
    }
}

/*
 * Renders two party-menu widgets: a chip-style tab row for the party's voice mode and a muted
 * one-line heading. The tab row reads the current mode from the given party and sends a selection
 * to PartyRepository only when the viewer leads the party.
 */

@Composable
fun VoiceModeChips(party: Party) {
    // The selection callback below is remembered with this value as its key, so it is rebuilt only
    // when leadership changes.
    val isLeader = PartyRepository.isLeader(party)
    TabRow(
        tabs = listOf(
            TabItem(PartyVoiceMode.Party, "Everyone"),
            TabItem(PartyVoiceMode.Proximity, "Proximity")
        ),
        // Any mode other than proximity is shown as "Everyone"
        selected = if (party.settings.voiceMode == PartyVoiceMode.Proximity) {
            PartyVoiceMode.Proximity
        } else {
            PartyVoiceMode.Party
        },
        onSelected = remember(isLeader) {
            { mode: PartyVoiceMode ->
                if (isLeader) {
                    // A click from a non-leader is ignored, and the highlighted chip always comes
                    // from party.settings rather than from the click.
                    PartyRepository.setVoiceMode(mode)
                }
            }
        },
        style = TabStyle.Chips,
        size = ChipDefaults.size,
        enabled = isLeader
    )
}

@Composable
private fun PartyMenuHeading(text: String) {
    // Long headings are cut to one row with an ellipsis instead of wrapping.
    Text(
        text = text,
        color = PolyTheme.current.mutedText,
        style = PolyTheme.current.typography.small.copy(fontWeight = FontWeight.Medium),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false
    )
}

/*
 * Renders the party popup menu as a small page switcher. A remembered page value decides what the
 * single popup column shows, and each sub-page's back callback sets it to Main again. The main
 * page reads the leader flag and invite policy, and it sends actions to PartyRepository,
 * PartyAudio and PartyVoiceSettings. When a voice callback is supplied, the device and voice
 * controls are handed to it instead of the inline sub-pages. Actions that leave the menu call
 * onClose before they do their own work.
 */

/** Width of the party menu's main and device pages. */
private val MenuWidth_8 = 180.dp

/** Width of the voice settings and soundboard pages. */
private val PanelMenuWidth_8 = 220.dp

/**
 * The party menu popup: a main page with voice, invite and leave/disband controls, plus
 * sub-pages for the device pickers, the voice settings and the soundboard.
 */
@Composable
fun PartyMenu(
    party: Party,
    onVoice: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    // The page lives in remembered state, so changing it only recomposes the popup. A menu that
    // leaves composition and is shown again starts back at Main.
    var page by remember { mutableStateOf(PartyMenuPage.Main) }
    // This is read again on every recomposition. It gates both the invite policy row and the
    // disband item.
    val isLeader = PartyRepository.isLeader(party)

    // Voice and Soundboard use the wider 220dp panel, and every other page uses 180dp. For
    // example, opening Voice settings widens the popup from 180dp to 220dp.
    val wide =
        page == PartyMenuPage.Voice || page == PartyMenuPage.Soundboard

    Column(
        modifier = Modifier
            .width(if (wide) PanelMenuWidth_8 else MenuWidth_8)
            .popup()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        when (page) {
            PartyMenuPage.Main -> {
                PartyMenuHeading("Voice")
                VoiceModeChips(party)
                if (isLeader) {
                    PartyMenuHeading("Who can invite")
                    // Only the Members policy is shown as "Everyone". Any other policy value
                    // selects the "Only me" tab.
                    val anyoneCanInvite =
                        party.settings.invitePolicy == PartyInvitePolicy.Members
                    // The onSelect lambda is remembered without keys, so one instance is kept
                    // across recompositions. It passes the picked PartyInvitePolicy to
                    // partyMenuPolicyChanged.
                    TabRow(
                        listOf(
                            TabItem(PartyInvitePolicy.Leader, "Only me"),
                            TabItem(PartyInvitePolicy.Members, "Everyone"),
                        ),
                        selected = if (anyoneCanInvite) PartyInvitePolicy.Members
                        else PartyInvitePolicy.Leader,
                        onSelect = remember { { onInvitePolicyChosen(it) } },
                        style = TabStyle.Chips,
                        size = ChipDefaults.size,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (onVoice == null) {
                        // Without a voice callback the device and voice controls are shown inline.
                        MenuItem(
                            text = "Microphone: ${
                                PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }
                            }",
                            icon = "assets/polyplus/mainmenu/microphone-01.svg",
                            onClick = remember { { page = PartyMenuPage.Microphone } },
                            size = MenuItemSize.Regular,
                        )
                        // Each volume control sits directly under its device item, and the input
                        // flag chooses microphone or speaker.
                        DeviceVolume(input = true)
                        // As with the microphone, a blank label from PartyAudio.deviceLabel is
                        // shown as "Default".
                        MenuItem(
                            text = "Speaker: ${
                                PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }
                            }",
                            icon = "assets/polyplus/mainmenu/headphones-02.svg",
                            onClick = remember { { page = PartyMenuPage.Speaker } },
                            size = MenuItemSize.Regular,
                        )
                        DeviceVolume(input = false)
                        MenuItem(
                            text = "Voice settings",
                            icon = "assets/polyplus/mainmenu/settings-02.svg",
                            onClick = remember { { page = PartyMenuPage.Voice } },
                            size = MenuItemSize.Regular,
                        )
                        MenuItem(
                            text = "Soundboard",
                            icon = "assets/polyplus/mainmenu/music-note.svg",
                            onClick = remember { { page = PartyMenuPage.Soundboard } },
                            size = MenuItemSize.Regular,
                        )
                    } else {
                        // A single item replaces the inline device and voice entries and hands
                        // control to the caller.
                        MenuItem(
                            text = "Voice and devices",
                            icon = "assets/polyplus/mainmenu/settings-02.svg",
                            onClick = remember(onClose, onVoice) {
                                {
                                    // The menu is closed before the caller's voice UI is opened.
                                    // The lambda is remembered with both callbacks as keys, so new
                                    // callbacks replace the captured ones.
                                    onClose()
                                    onVoice()
                                }
                            },
                            size = MenuItemSize.Regular,
                        )
                    }
                    MenuItem(
                        text = "Leave party",
                        icon = "assets/polyplus/mainmenu/x-close.svg",
                        onClick = remember(onClose) {
                            {
                                // The popup is closed first, then the repository leave is
                                // requested.
                                onClose()
                                PartyRepository.leave()
                            }
                        },
                        size = MenuItemSize.Regular,
                    )
                    // Disbanding is offered only to the party leader.
                    if (isLeader) {
                        MenuItem(
                            text = "Disband party",
                            icon = "assets/polyplus/mainmenu/trash-01.svg",
                            onClick = remember(onClose) {
                                {
                                    // The menu closes before the confirmation is asked, so the
                                    // dialog takes its place. PartyRepository.disband runs only
                                    // inside onConfirm, so nothing is disbanded until the user
                                    // confirms.
                                    onClose()
                                    Confirm.ask(
                                        title = "Disband party?",
                                        text = "Everyone will be removed from the party.",
                                        confirmLabel = "Disband",
                                        confirmIcon = "trash",
                                        onConfirm = { PartyRepository.disband() },
                                    )
                                }
                            },
                            size = MenuItemSize.Regular,
                            dangerous = true,
                            color = kitDangerColor,
                        )
                    }
                }
            }

            // Microphone and Speaker share one DevicePicker. Its input flag is true only for
            // Microphone, and back returns to Main.
            PartyMenuPage.Microphone,
            PartyMenuPage.Speaker,
                -> DevicePicker(
                input = page == PartyMenuPage.Microphone,
                onBack = remember { { page = PartyMenuPage.Main } },
            )

            // Like every sub-page, this sets the page to Main on back. Because the state setter is
            // stable, the keyless remember is enough.
            PartyMenuPage.Voice -> VoiceMenuPage(
                onBack = remember { { page = PartyMenuPage.Main } },
            )

            // The soundboard panel gets the wider width and a back action to Main. Its content
            // lambda is empty.
            PartyMenuPage.Soundboard -> PartyMenuPanel(
                title = "Soundboard",
                onBack = remember { { page = PartyMenuPage.Main } },
            ) {
            }
        }
    }
}

/*
 * Builds the party menu's voice settings page, its audio device picker and the host for the
 * party's modal dialogs. VoiceMenuPage reads the PartyVoice.ui state, runs a setup effect that is
 * undone when the page leaves the composition, and draws its content inside PartyMenuPanel.
 * DevicePicker reuses the same heading, list and Back button layout, with the device list coming
 * from DeviceOptions.
 */

// ─────────────────────────────────────────────────────────────────────────────
// Voice settings
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun VoiceMenuPage(onBack: () -> Unit) {
    val voice = PartyVoice.ui.collectAsState()
    // Keyed on Unit, so the effect runs once when the page appears and is disposed only when the
    // page leaves, not on recomposition.
    DisposableEffect(Unit) {
        voiceMenuPageEffect(this)
    }
    PartyMenuPanel("Voice settings", onBack) {
        voiceMenuPageOptions(voice)
    }
}

@Composable
private fun PartyMenuPanel(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    PartyMenuHeading(title)
    ScrollFade(
        Modifier,
        12.dp,
        PanelMenuHeight,
        PolyTheme.current.pageBackground,
        content = content,
    )
    // Back sits outside the scroll area, so it stays visible however long the content is.
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.Companion.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/** Choose one audio input (mic) or output (speaker) device. */
@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    PartyMenuHeading(if (input) "Microphone" else "Speaker")
    // The same onBack is handed over as DeviceOptions' onPicked callback.
    DeviceOptions(input, onBack)
    TextButton(
        text = "Back",
        onClick = onBack,
        modifier = Modifier.Companion.fillMaxWidth(),
        size = ControlSize.Large,
    )
}

/** Scrollable list of the system's input or output devices; the list is fetched again when [input] changes. */
@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // Without remember, the system's device list would be queried again on every recomposition.
    val options = remember(input) { if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices() }
    // Not remembered, so each recomposition reads the latest saved choice.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    ScrollFade(
        Modifier,
        2.dp,
        260.dp,
        PolyTheme.current.pageBackground,
        content = {
            deviceOptionItems(options, input, onPicked, current)
        },
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Dialog host
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Renders the party's modal dialogs (voice notice, leave confirms, scene consent).
 * The voice notice is only shown while it is open.
 */
@Composable
fun PartyDialogs() {
    // Collecting the state recomposes this host whenever the UI state changes, which is how the
    // notice appears and disappears.
    val voice = PartyVoice.ui.collectAsState()
    if (voice.value.noticeOpen) VoiceNoticeDialog()
    // Unlike the notice, these three are called with no guard here.
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
}

/*
 * Renders a fixed-width popup card about one player, with the player's head beside a heading and
 * caption, an optional warning line, and a row of dismiss and accept buttons. All text and enabled
 * flags come from the caller, and taps go back only through onDismiss and onAccept, so the card
 * holds no state of its own.
 */

/**
 * Every card has this same width, so text that is too long is cut with an ellipsis instead of
 * widening the popup.
 */
private val PartyCardWidth_10 = 220.dp

@Composable
fun PartyCard(
    player: String,
    heading: String,
    caption: String,
    dismissLabel: String,
    onDismiss: () -> Unit,
    acceptLabel: String,
    onAccept: () -> Unit,
    modifier: Modifier = Modifier,
    captionFirst: Boolean = false,
    acceptEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    warning: String? = null,
) {
    // The caller's modifier comes first, then the fixed width, popup() and 12 dp padding in that
    // order, and the children are spaced 10 dp apart.
    Column(
        modifier.width(PartyCardWidth_10).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The same 34 dp is passed to both the head and headShape, so the shape is built for
            // the size the head is drawn at.
            PlayerHead(
                uuid = player.seedOf(),
                size = 34.dp,
                modifier = Modifier,
                shape = headShape(34.dp),
            )
            // The caption goes either above or below the heading.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Only one of the two caption Texts is drawn. With captionFirst true the order is
                // caption then heading, and with the default false it is heading then caption.
                if (captionFirst) Text(caption, style = PolyTheme.current.typography.small, color = PolyTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(heading, style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!captionFirst) Text(caption, style = PolyTheme.current.typography.small, color = PolyTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // When warning is null nothing is added here, so the button row sits one 10 dp gap below
        // the header.
        if (warning != null) {
            Text(warning, style = PolyTheme.current.typography.small, color = socialDangerText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Both buttons have weight 1f, so they split the row equally. 220 dp minus 24 dp of
        // padding leaves 196 dp, minus the 8 dp gap leaves 188 dp, so each button is 94 dp wide.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                text = dismissLabel,
                onClick = onDismiss,
                enabled = dismissEnabled,
                style = ControlStyle.Secondary,
                size = ControlSize.Large,
                modifier = Modifier.weight(1f),
            )

            // The Primary style marks accept as the main action, and only this button carries the
            // log-in icon.
            TextButton(
                text = acceptLabel,
                icon = "assets/polyplus/mainmenu/log-in-04.svg",
                onClick = onAccept,
                enabled = acceptEnabled,
                style = ControlStyle.Primary,
                size = ControlSize.Large,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/*
 * Compose UI for party invites: a card that offers joining or declining an invite, and dialogs
 * that stand between the player and a join. Display names come from the observed
 * PlayerNamesRepository map, falling back to nameOr when the sender has no entry yet. The
 * leave-party and leave-world dialogs draw only while their repository state holds a pending
 * request. Their buttons hand the player's choice back to PartyRepository, PartyJoin or
 * PartyVoice.
 */

@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    // Collecting the names flow as state recomposes the card when the sender's name arrives later.
    val names by PlayerNamesRepository.names.collectAsState()
    PartyCard(
        player = invite.sender,
        heading = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender),
        caption = "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        dismissLabel = "Decline",
        onDismiss = { PartyRepository.decline(invite) },
        acceptLabel = "Join party",
        onAccept = { PartyRepository.accept(invite) },
        modifier = modifier,
    )
}

/** Asks before leaving the current party to join the inviter's. */
@Composable
private fun ConfirmLeaveDialog() {
    // Draws nothing unless PartyRepository holds an invite waiting for confirmation.
    val pending = PartyRepository.confirmLeave.collectAsState().value ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val inviter = names[pending.sender] ?: PlayerNamesRepository.nameOr(pending.sender)
    // Both buttons answer through confirmAccept: true for confirm, false for cancel.
    ConfirmDialog(
        title = "You're already in a party",
        message = "Leave it and join $inviter's party?",
        confirmText = "Leave and join",
        onConfirm = { PartyRepository.confirmAccept(true) },
        onCancel = { PartyRepository.confirmAccept(false) },
    )
}

/** Describes what joining does to the world you are currently in. */
private fun leaveWorldText(pending: PartyJoin.Pending): String =
    when (pending.here) {
        PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
        PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
        // For a server, the message names the address only when the pending join has one.
        PartyJoin.Here.SERVER -> pending.address?.let { "You leave $it and join ${pending.target}." }
            ?: "You leave this world and join ${pending.target}."
    }

@Composable
private fun LeaveWorldDialog() {
    // The dialog exists only while PartyJoin has a pending join, and dismissing it calls cancel.
    val pending = PartyJoin.pending ?: return
    // The same problem value goes to the title, buttons and body helpers, so all three describe
    // one state.
    val problem = pending.problem
    ModalDialog(
        onDismissRequest = { PartyJoin.cancel() },
        title = { leaveWorldTitle(problem) },
        buttons = { leaveWorldButtons(problem, pending) },
        body = { leaveWorldBody(problem, pending) },
    )
}

/** Explains how party voice works before joining it. */
@Composable
private fun VoiceNoticeDialog() {
    // Confirm and cancel map straight to PartyVoice's acceptNotice and dismissNotice.
    ConfirmDialog(
        title = "Party voice",
        message = "Voice goes through Epic Online Services. On Linux, and when that " +
            "isn't available, it goes peer-to-peer through Epic relays. Your " +
            "microphone only turns on when you join voice.",
        confirmText = "Join voice",
        onConfirm = PartyVoice::acceptNotice,
        onCancel = PartyVoice::dismissNotice,
        icon = "assets/polyplus/mainmenu/microphone-01.svg",
    )
}

/*
 * Party UI for the lobby social screen. PartyInvitePrompt reads the current party and outgoing
 * invites from PartyRepository, passes them to partyInviteItem and draws the result through
 * OptionalIconTextButton, which chooses a TextButton overload by whether an icon is present.
 * PartySceneConsent shows a dialog only while PartyScene holds a consent prompt and sends every
 * answer back through PartyScene.answerConsent.
 */

/**
 * A single button for adding [friendId] to your party, built from [partyInviteItem] for the current
 * party and outgoing invites. Renders an empty spacer if no action applies.
 */
@Composable
fun PartyInvitePrompt(friendId: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    // collectAsState subscribes to both flows, so the button recomposes whenever the party or the
    // outgoing invites change.
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // Label / action / enabled are decided in [partyInviteItem]; this just renders them as a button.
    val item = partyInviteItem(friendId, party, outgoing) ?: run {
        Spacer(Modifier)
        // Returning right after the spacer keeps the button code below from running when
        // partyInviteItem gives null.
        return
    }
    // When [filled], the icon is dropped and an enabled item renders as a primary button;
    // otherwise the item's icon is shown on a secondary button.
    OptionalIconTextButton(
        item.label, if (!filled) item.icon else null, item.onClick, modifier,
        when {
            // Both conditions are needed: with filled true and enabled false the style falls back
            // to Secondary, so a disabled item never shows as a primary button.
            filled && item.enabled -> ControlStyle.Primary
            else -> ControlStyle.Secondary
        },
        item.enabled
    )
}

/**
 * Asks the player whether to share the pending scene with the party, answering through
 * [PartyScene.answerConsent]. Renders nothing while no consent is pending.
 */
@Composable
private fun PartySceneConsent() {
    val prompt = PartyScene.consentPrompt ?: return
    // Dismissing the dialog counts as declining, because onDismiss answers false.
    ConfirmDialog(
        title = "Share this scene?",
        body = "Show your party this spot from ${prompt.label}? They'll see the blocks around it.",
        confirmLabel = "Share",
        onConfirm = { PartyScene.answerConsent(true) },
        onDismiss = { PartyScene.answerConsent(false) },
        alternateLabel = "Use a built-in scene",
    )
}

/**
 * Large [TextButton] whose leading icon is optional: with an [icon] it renders the icon variant,
 * without it the plain labelled variant, so the same parameters serve both.
 */
@Composable
private fun OptionalIconTextButton(
    text: String, icon: String?, onClick: () -> Unit, modifier: Modifier,
    style: ControlStyle, enabled: Boolean,
) {
    when (icon) {
        null -> TextButton(text, onClick, modifier, style, ControlSize.Large, enabled)
        else -> TextButton(text, icon, onClick, modifier, style, ControlSize.Large, enabled)
    }
}

/*
 * Renders party-invite rows for a lobby social view and forwards voice volume slider changes to
 * PartyVoiceSettings. Each friend row reads the current outgoing invites and the cached name map
 * from Compose State, so a change to either recomposes the rows. A friend counts as already
 * invited when any outgoing invite's recipient matches them through PartyRepository.samePlayer.
 * That match decides whether the row's button cancels the existing invite or sends a new one.
 */

// The sliders work in percent; the stored settings are fractions, so a slider at 75 stores 0.75.
private fun memberVolumeChange(player: String, percent: Float) = PartyVoiceSettings.setVolume(player, percent / 100f)

private fun memberSoundVolumeChange(player: String, percent: Float) = PartyVoiceSettings.setSoundVolume(player, percent / 100f)

/** Applies a device volume slider change to the shown percent and to the voice settings. */
private fun deviceVolumeChanged(input: Boolean, percent: MutableState<Float>, value: Float) {
    // The shown percent is updated before the settings call, so the slider shows the new value
    // even though only one of the two volumes is changed, chosen by the input flag.
    percent.value = value
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}

/** One row per candidate friend: head, name, online status and an invite or cancel button. */
@Composable
private fun ColumnScope.InvitePickerItems(
    candidates: List<Friend>,
    outgoingDelegate: State<List<PartyInvite>>,
    namesDelegate: State<Map<String, String>>,
) {
    // Rows follow the order of candidates, and an empty list draws nothing; each friend's pending
    // invite is the first outgoing invite whose recipient samePlayer matches friend.player.
    candidates.forEach { friend ->
        val pending = outgoingDelegate.value
            .firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayerHead(seedOf(friend.player), size = 28.dp, modifier = Modifier, shape = headShape(28.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Prefers the name from the names map; when that map has no key for the player,
                // PlayerNamesRepository.nameOr supplies the text, cut to one ellipsized line.
                Text(
                    text = namesDelegate.value[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                    style = PolyTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // Status comes only from friend.online, so it is always either "Online" or
                // "Offline".
                Text(
                    text = if (friend.online) "Online" else "Offline",
                    color = PolyTheme.current.mutedText,
                    style = PolyTheme.current.typography.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // If an outgoing invite to this friend was found, the row offers to cancel that exact
            // invite; otherwise it offers a fresh invite.
            if (pending != null) {
                // remember(pending) keeps the same click lambda until the matched invite changes,
                // so it always cancels the invite shown.
                TextButton(
                    text = "Cancel invite",
                    onClick = remember(pending) { { PartyRepository.cancel(pending) } },
                    modifier = Modifier,
                    size = ControlSize.Large,
                )
            } else {
                // Keyed on friend, so the lambda always invites the player of this row.
                TextButton(
                    text = "Invite",
                    onClick = remember(friend) { { PartyRepository.invite(friend.player) } },
                    modifier = Modifier,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                )
            }
        }
    }
}

/*
 * Private composable helpers and callbacks for the party social menu: voice and invite-policy
 * choices, a device picker, and the pieces of the leave-world dialog. Choices go straight to
 * PartyRepository or PartyVoiceSettings. The dialog pieces read a PartyJoin.Pending and an
 * optional problem string, and the problem string switches every piece into its can't-join form.
 */

/**
 * Only a leader's choice reaches the repository, so for other members picking a mode does nothing.
 */
private fun onVoiceModeChosen(leader: Boolean, mode: PartyVoiceMode) {
    if (leader) PartyRepository.setVoiceMode(mode)
}

private fun onInvitePolicyChosen(policy: PartyInvitePolicy) {
    PartyRepository.setInvitePolicy(policy)
}

private fun voiceMenuPageEffect(scope: DisposableEffectScope): DisposableEffectResult {
    return scope.voiceMenuPageOnDispose()
}

/**
 * When the effect leaves composition, voice input capture ends, so capture does not outlast the
 * voice page.
 */
private fun DisposableEffectScope.voiceMenuPageOnDispose(): DisposableEffectResult = SocialPartyVoiceMenuPageDisposable()

@Composable
private fun voiceMenuPageOptions(voice: State<PartyVoice.Ui>) =
    VoiceOptions(voice.value, null)

@Composable
private fun ColumnScope.deviceOptionItems(
    options: List<String>,
    input: Boolean,
    onPicked: () -> Unit,
    current: String?,
) {
    // The blank entry stands for the system default device.
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            remember(input, option, onPicked) {
                {
                    // The blank option is stored as the empty string, so choosing Default saves
                    // "". Because selected compares against current, a current of "" highlights
                    // Default, while a null current highlights no item.
                    if (input) PartyVoiceSettings.setInputDevice(option)
                    else PartyVoiceSettings.setOutputDevice(option)
                    onPicked()
                }
            },
            size = MenuItemSize.Compact,
            selected = option == current,
        )
    }
}

@Composable
private fun leaveWorldTitle(problem: String?) {
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
}

@Composable
private fun leaveWorldButtons(problem: String?, pending: PartyJoin.Pending) {
    val join = PartyJoin
    // Close and Cancel both call cancel, so dismissing the dialog always means staying.
    TextButton(
        text = if (problem != null) "Close" else "Cancel",
        onClick = join::cancel,
    )
    // With a problem there is nothing to confirm. Otherwise the button stays disabled and reads
    // "Checking..." until pending.ready is true.
    if (problem == null) {
        TextButton(
            text = if (pending.ready) "Leave and join" else "Checking...",
            onClick = join::confirm,
            enabled = pending.ready,
            style = ControlStyle.Primary,
        )
    }
}

@Composable
private fun leaveWorldBody(problem: String?, pending: PartyJoin.Pending) {
    // A problem message replaces the normal leave text and is drawn in the danger colour instead
    // of muted text.
    Text(
        text = problem ?: leaveWorldText(pending),
        style = PolyTheme.current.typography.body,
        color = if (problem != null) socialDangerText else PolyTheme.current.mutedText,
    )
}
