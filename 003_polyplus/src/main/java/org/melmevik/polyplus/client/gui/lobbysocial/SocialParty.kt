/*
 * Builds the party part of the social UI in Compose: member rows, member menus and popovers, the
 * invite picker, the party menu, device and volume controls, invite cards and the party's modal
 * dialogs. partyCells turns a Party into display cells with the local player first, and the label
 * helpers give each cell its location and voice text. The member*Item functions build MenuAction
 * lists that MemberPopover and MemberPopoverContent render. Shared state comes from repository
 * objects, read through collectAsState in composables or through .value snapshots in plain
 * functions, and every action calls back into those objects. PartyDialogs hosts the modal dialogs,
 * and each one draws only while its pending state is non-null.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.social.FriendsRepository
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.melmevik.polyplus.client.gui.OnboardingSlider
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.mutedText
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.popup
import org.melmevik.polyplus.client.network.http.responses.Friend
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.oneconfig.api.ui.v1.components.MenuItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.network.http.responses.PartyInvitePolicy
import org.melmevik.polyplus.client.party.PartyAudio
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.ConfirmPromptHost
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.lobbyshell.headShape
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.ModalDialog
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.gui.socialSuccessColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.melmevik.oneconfig.api.ui.v1.components.DialogButtons
import org.melmevik.oneconfig.api.ui.v1.components.DialogTitle
import org.melmevik.polyplus.client.gui.SocialText

/**
 * Public popover width; the member popover content further down uses its own 206 dp width instead.
 */
val PartyPopoverWidth = 260.dp

private val PartyCardWidth = 300.dp

private val PickerWidth = 300.dp

private val MenuWidth = 280.dp

// Voice volume slider, in percent.
private const val PERCENT = 100f

/**
 * Top of the volume range in percent; VolumeRow maps 0..200 percent onto the slider's 0..1 using a
 * literal 200f.
 */
private const val SLIDER_MAX_PERCENT = 200f

/**
 * Snap step in percent, the same step that volumeRowProgress rounds to.
 */
private const val SLIDER_STEP_PERCENT = 5f

/**
 * Slider width in the same float units as VolumeRow's sliderWidth default of 130f.
 */
private const val SLIDER_WIDTH = 130f

// Server address a member can be followed to, unless it is the server we are already on.
private fun joinable(cell: PartyCell): String? {
    // The local player is never offered a join to themselves.
    if (cell.self) return null
    val location = cell.state?.location ?: return null
    if (location.kind != LocationKind.Server) return null
    val address = location.display ?: return null
    // The check only rejects a member when both keys are known and equal, so a null key on the
    // member's location still lets the display address through.
    if (location.key != null && location.key == PartyPresence.local.location.key) return null
    return address
}

/**
 * Offline always wins over any stored state, and an online player with no state or an Unknown
 * location reads as plain "Online". For example, a Server location whose display is X gives "On
 * X", and one without a display gives "On a server".
 */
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

/**
 * Returns null when there is no voice state or the player is out of voice, so callers can fall
 * back to another label. The when picks the first match: a blocked mic beats a leader mute, which
 * beats deafened, which beats muted. A member who is both deafened and muted therefore shows
 * "Deafened".
 */
private fun voiceLabel(member: PartyMember?, state: MemberState?): String? {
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

// Local player first, then the other members.
@Composable
fun partyCells(party: Party): List<PartyCell> {
    // Collecting these flows makes the cells recompose whenever the voice UI state or the known
    // player names change.
    val voice by PartyVoice.ui.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()
    // self is null when the local player is not found among the members; the cell id then falls
    // back to PartyRepository.localId().
    val self = PartyRepository.self(party)
    // Voice state lives on PartyVoice.ui, not on the local presence.
    val localState = PartyPresence.local.let {
        // The copy overlays only the four voice flags from PartyVoice.ui; location and every other
        // presence field stay as PartyPresence.local has them.
        it.copy(
            voice = it.voice.copy(
                inVoice = voice.inVoice,
                muted = voice.muted,
                deafened = voice.deafened,
                micBlocked = voice.micBlocked,
            )
        )
    }
    // The local status falls back to "You" when no voice label applies, and warning is set only
    // while in voice with mute, deafen or a blocked mic on.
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
    // A member's name comes from the live names map first and from PlayerNamesRepository.nameOr
    // otherwise.
    val others = PartyRepository.others(party).map { member ->
        val state = member.state
        // An offline member always reads "Offline"; an online one shows the voice label if
        // present, else the location label.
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
    // The local cell always comes first, followed by the others in the order
    // PartyRepository.others returns them.
    return listOf(local) + others
}

// Gap between an anchor and the popup placed above it.
private const val POPOVER_GAP = 14

// Position provider that places a popup above its anchor.
@Composable
fun rememberAbove(alignEnd: Boolean = false): PopupPositionProvider {
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Keying remember on density and alignEnd rebuilds the provider only when either one changes,
    // so the pixel gap stays correct after a density change.
    val provider = remember(density, alignEnd) {
        with(density) { AbovePosition(POPOVER_GAP.dp.roundToPx(), alignEnd) }
    }
    return provider
}

// A focusable popover that grows above its anchor.
@Composable
fun AbovePopup(alignEnd: Boolean = false, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // focusable = true lets the popup take focus, so back presses and outside clicks reach
    // onDismiss through onDismissRequest.
    Popup(
        popupPositionProvider = rememberAbove(alignEnd),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
        content = { content() },
    )
}

// Join item for a member's hosted world, or for the server they are on.
fun memberJoinItem(host: SocialHost, cell: PartyCell, onClose: () -> Unit = {}): MenuAction? {
    // A hosted world takes precedence over a server address. Its item is returned even while
    // hosted.busy is true, and is then shown disabled with the hosted status as its title when one
    // is set.
    LeaderFollow.hostedFor(cell.id)?.let { hosted ->
        return MenuAction(
            title = hosted.status ?: "Join ${cell.name}'s world",
            icon = "assets/polyplus/mainmenu/log-in-04.svg",
            enabled = !hosted.busy,
        ) {
            // The popover closes before the hosted join starts.
            onClose()
            LeaderFollow.joinHosted()
        }
    }
    // With neither a hosted world nor a joinable address there is no join item at all.
    val address = joinable(cell) ?: return null
    return MenuAction(
        title = "Join ${cell.name}",
        icon = "assets/polyplus/mainmenu/log-in-04.svg",
        onClick = { onClose(); joinAddress(host, address) },
    )
}

// Local-only per-player mute; toggles PartyVoiceSettings.toggleMute.
fun memberMuteItem(cell: PartyCell): MenuAction? {
    if (cell.self) return null
    // Mutes are looked up by the lowercased id, while toggleMute is given the id as it stands.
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
                // The popover closes before the confirm prompt opens, and kick runs only if the
                // prompt is confirmed.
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

/**
 * Returns nothing for the local player and for anyone on the blocked list, so a blocked player
 * gets neither Add friend nor the block entry. Add friend is dropped when they are already a
 * friend or a request exists in either direction; listOfNotNull removes that null.
 */
fun memberSocialItems(cell: PartyCell): List<MenuAction> {
    if (cell.self) return emptyList()
    // These reads take the current .value of each flow and do not subscribe, so the items only
    // reflect changes when the caller rebuilds them.
    val blocked = FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    if (blocked) return emptyList()
    val isFriend = FriendsRepository.friends.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    val hasRequest =
        (FriendsRepository.incomingRequests.value + FriendsRepository.outgoingRequests.value).any {
            PartyRepository.samePlayer(it.player, cell.id)
        }
    return listOfNotNull(
        if (isFriend || hasRequest) null else MenuAction("Add friend", "assets/polyplus/mainmenu/user-plus-01.svg", onClick = {
            FriendsRepository.sendRequest(cell.id) { SocialNotices.emit("Friend request sent to ${cell.name}") }
        }),
        blockMenuItem(cell.name) { FriendsRepository.block(cell.id) },
    )
}

/**
 * Order is join, local mute, leader actions, then social actions; a missing join or mute item is
 * dropped by listOfNotNull.
 */
fun memberMenuItems(host: SocialHost, party: Party, cell: PartyCell): List<MenuAction> =
    listOfNotNull(memberJoinItem(host, cell), memberMuteItem(cell)) + memberLeaderItems(party, cell) + memberSocialItems(cell)

/** The "Invite to party" item on a friend row (or a status stand-in), when allowed. */
fun partyInviteItem(
    friendId: String,
    party: Party? = PartyRepository.party.value,
    outgoing: List<PartyInvite> = PartyRepository.outgoingInvites.value,
): MenuAction? = when {
    // The first matching case wins: already a member, then already invited, then allowed to
    // invite, else null. A friend with a pending outgoing invite therefore gets the disabled
    // "Invited to party" even when inviting is allowed. The == true comparison makes a null party
    // count as not a member.
    party?.members?.any { PartyRepository.samePlayer(it.player, friendId) } == true ->
        MenuAction("In your party", enabled = false, onClick = {})
    outgoing.any { PartyRepository.samePlayer(it.recipient, friendId) } -> MenuAction("Invited to party", enabled = false, onClick = {})
    PartyRepository.canInvite(party) -> MenuAction("Invite to party", "assets/polyplus/mainmenu/user-plus-01.svg", onClick = { PartyRepository.invite(friendId) })
    else -> null
}

@Composable
fun MemberPopover(host: SocialHost, party: Party, cell: PartyCell, onClose: () -> Unit) {
    // Each row runs its action and then closes the popover, so items that do not close on their
    // own still dismiss it.
    AbovePopup(onDismiss = onClose) {
        Column(Modifier.fillMaxWidth().background(UiColors.Surface2)) {
            memberMenuItems(host, party, cell).forEach { item ->
                MenuRow(item) { item.onClick(); onClose() }
            }
            // The volume row is only shown for other members, never for the local player.
            if (!cell.self) MemberVolume(cell.id)
        }
    }
}

@Composable
private fun MemberVolume(player: String) {
    // Keyed by the lowercased player ID.
    val percent = (PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f) * 100f
    // remember(player) keeps one callback per player across recompositions, and it converts back
    // to a fraction, so 150 percent is stored as 1.5.
    VolumeRow(percent, onChange = remember(player) { { v -> PartyVoiceSettings.setMemberVolume(player, v / 100f) } })
}

// A labelled slider row with a percentage readout; the slider maps 0..200 percent onto 0..1.
@Composable
private fun VolumeRow(
    percent: Float,
    modifier: Modifier = Modifier,
    label: String? = "Volume",
    sliderWidth: Float = 130f,
    onRelease: () -> Unit = {},
    onChange: (Float) -> Unit
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (label != null) Label(label, 12.sp, color = mutedText)
        Box(Modifier.weight(1f)) {
            // The slider position is percent / 200, so 100 percent sits at the middle (0.5) and
            // 200 percent at the end.
            OnboardingSlider(
                percent / 200f,
                sliderWidth,
                15.dp,
                5.dp,
                onValueChanged = { onChange((it * 200f).roundToInt().toFloat()) },
                onSliderReleased = onRelease
            )
        }
        // The readout shows the percentage it was given, rounded to a whole number.
        Label("${percent.roundToInt()}%", 12.sp)
    }
}

internal fun voicePreferencesScreen(): Screen? = PolyPlusGuiFactory.create(null)

@Composable
private fun VoiceField(label: String, value: String, detail: String, onClick: () -> Unit) {
    // A handler equal to SocialParty.Noop marks the field as disabled, and that also stops the
    // hover colour from applying.
    val enabled = onClick != SocialParty.Noop
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val activeLabel = if (enabled && hovered) t.roleFg else t.textPrimary
    TonalControlRow(modifier = Modifier.fillMaxWidth(), interactionSource = interaction, enabled = enabled, onClick = onClick) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(label, color = activeLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            CompactDetail(detail)
        }
    }
}

@Composable
fun DeviceVolume(input: Boolean, modifier: Modifier = Modifier.padding(horizontal = 10.dp), label: String = "Volume", sliderWidth: Float = 130f) {
    // Seeded from the stored input or output volume once per input kind; the local state then
    // tracks drags, so the slider moves without waiting for the settings to be re-read.
    var percent by remember(input) { mutableStateOf(if (input) PartyVoiceSettings.inputVolume() else PartyVoiceSettings.outputVolume()) }
    // The matching setter runs on every change, while saveVolumes runs only when the slider is
    // released.
    VolumeRow(percent, modifier, label, sliderWidth, PartyVoiceSettings::saveVolumes) { value ->
        if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
        percent = value
    }
}

/** How a pending invite ended. */
internal enum class InviteOutcome {
    Accepted,
    Rejected,
    Expired,
    Failed,
    ;

    /**
     * Computed on each access from the enum constant; each outcome has exactly one fixed message.
     */
    val text: String
        get() = when (this) {
            Accepted -> "Joined the party"
            Rejected -> "Declined"
            Expired -> "Invite expired"
            Failed -> "Couldn't join that party"
        }
}

/** Invite flash message, with whether it reports an error. */
private class InviteFlash(
    val text: String,
    val error: Boolean,
)

/** Notices shown for the whole party. */
private class PartyNotices(
    val message: String?,
    val error: Boolean,
    val failure: String?,
)

// Fixed width of the invite picker popup.
private val PickerWidth_5 = 240.dp

@Composable
internal fun InvitePicker(
    party: Party?,
) {
    // Each flow is collected, so the picker recomposes when friends, paging flags, outgoing
    // invites or names change.
    val friends by FriendsRepository.friends.collectAsState()
    val more by FriendsRepository.friendsPaging.hasMore.collectAsState()
    val loading by FriendsRepository.friendsPaging.loading.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    val names by PlayerNamesRepository.names.collectAsState()

    // Friends already in the party are hidden from the picker; online friends come first.
    val members = party?.members ?: emptyList<PartyMember>()
    // Friends already in the party are hidden, then online friends come first, sorted
    // case-insensitively by display name or raw id. For example, online "bob" sorts before offline
    // "Alice".
    val candidates = friends
        .filter { friend -> members.none { member -> PartyRepository.samePlayer(member.player, friend.player) } }
        .sortedWith(
            compareByDescending<Friend> { it.online }
                .thenBy { (names[it.player] ?: it.player).lowercase() },
        )

    Column(
        modifier = Modifier
            .width(PickerWidth_5)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(
                text = "Invite to party",
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            // The count is shown as at least 1, so with no party the header reads "1 of 8".
            Label(
                text = "${members.size.coerceAtLeast(1)} of 8",
                fontSize = 12.sp,
                color = mutedText,
            )
        }

        // The empty message does not replace the list; the scroll area below is still composed.
        if (candidates.isEmpty()) {
            Label(
                text = "No friends to invite yet",
                fontSize = 12.sp,
                color = mutedText,
            )
        }
        val friendsPaging = FriendsRepository.friendsPaging
        // remember keeps a single loadMore reference for as long as the paging object stays the
        // same.
        val loadMore = remember(friendsPaging) { friendsPaging::loadMore }
        ScrollFade(
            modifier = Modifier,
            fadeHeight = 6.dp,
            maxHeight = 280.dp,
            fill = OneConfigTheme.current.pageBackground,
            paging = ListPaging(more, loading, friends.size, true, loadMore),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                candidates.forEach { friend ->
                    PullRowDivider()
                    PickerRow(
                        name = names[friend.player] ?: friend.player,
                        online = friend.online,
                        pending = outgoing.any { PartyRepository.samePlayer(it.recipient, friend.player) },
                        onInvite = { PartyRepository.invite(friend.player) },
                    )
                }
            }
        }
    }
}

/** One invite-picker row: presence dot, name, invite button. No state of its own. */
@Composable
private fun PickerRow(
    name: String,
    online: Boolean,
    pending: Boolean,
    onInvite: () -> Unit,
) {
    val interaction = rememberInteractionSource()
    // The hover state only changes the invite button's background; the row highlight is created
    // with showHover = false.
    val hovered = isHovered(interaction)
    val colors = OneConfigTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .rowHighlight(showHover = false, expanded = false)
            .hoverable(interaction)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .dotGlow(if (online) colors.success else colors.onBackgroundDisabled, active = online),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Label(
            text = name,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
            color = if (online) colors.onBackground else colors.onBackgroundDisabled,
        )
        // A pending invite replaces the button with a static "Invited" label, so this row offers
        // no way to invite again.
        if (pending) {
            Label(
                text = "Invited",
                fontSize = 11.sp,
                color = colors.onBackgroundDisabled,
                fontWeight = FontWeight.Medium,
            )
        } else {
            Button(
                onClick = onInvite,
                modifier = Modifier
                    .pointer()
                    .background(
                        if (hovered) colors.secondaryVariantBackground else colors.pageBackground,
                        RoundedCornerShape(6.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp)
                    .heightIn(min = 0.dp),
                fill = false,
            ) {
                Label(text = "Invite", fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Two chips for the party's voice mode: "Everyone" ([PartyVoiceMode.Party])
 * and "Proximity" ([PartyVoiceMode.Proximity]). Pressing a chip sets the mode
 * via [PartyRepository.setVoiceMode], but only when the local player leads the party.
 */
@Composable
fun VoiceModeChips(party: Party) {
    val leader = PartyRepository.isLeader(party)
    val current = party.settings.voiceMode
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Everyone reads as selected for any mode other than Proximity. For a non-leader both
        // chips still render, but their clicks do nothing.
        Chip("Everyone", current != PartyVoiceMode.Proximity) {
            if (leader) PartyRepository.setVoiceMode(PartyVoiceMode.Party)
        }
        Chip("Proximity", current == PartyVoiceMode.Proximity) {
            if (leader) PartyRepository.setVoiceMode(PartyVoiceMode.Proximity)
        }
    }
}

private val MenuWidth_7 = 230.dp

/** Party popup menu: voice controls, invite policy and party actions. */
@Composable
internal fun PartyMenu(party: Party, onVoice: (() -> Unit)? = null, onClose: () -> Unit) {
    // Three states: null shows the menu body, true the microphone picker, and false the speaker
    // picker.
    var devices by remember { mutableStateOf<Boolean?>(null) }
    val leader = PartyRepository.isLeader(party)
    Column(
        Modifier.width(MenuWidth_7).popup().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Copying into a local val lets the null check smart-cast the delegated state.
        val picking = devices
        if (picking != null) {
            // Device picker swaps in for the menu body.
            DevicePicker(input = picking) { devices = null }
        } else {
            Label("Voice", size = 12.sp, color = mutedText, weight = FontWeight.Medium)
            VoiceModeChips(party)
            // Invite policy is leader-only.
            if (leader) {
                Label("Who can invite", size = 12.sp, color = mutedText, weight = FontWeight.Medium)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val policy = party.settings.invitePolicy
                    // Only me reads as selected for any policy other than Members, and choosing it
                    // sets the Leader policy.
                    Chip("Only me", policy != PartyInvitePolicy.Members) { PartyRepository.setInvitePolicy(PartyInvitePolicy.Leader) }
                    Chip("Everyone", policy == PartyInvitePolicy.Members) { PartyRepository.setInvitePolicy(PartyInvitePolicy.Members) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // With an onVoice handler the voice and device rows collapse into one entry.
                if (onVoice != null) {
                    MenuItem(
                        "Voice and devices",
                        icon = themedIcon("assets/polyplus/mainmenu/settings-02.svg"),
                    ) { onClose(); onVoice() }
                } else {
                    // A blank device label is shown as "Default".
                    val inputLabel = PartyAudio.deviceLabel(PartyVoiceSettings.inputDevice()).ifBlank { "Default" }
                    MenuItem(
                        "Microphone: $inputLabel",
                        icon = themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
                    ) { devices = true }
                    DeviceVolume(input = true)
                    val outputLabel = PartyAudio.deviceLabel(PartyVoiceSettings.outputDevice()).ifBlank { "Default" }
                    MenuItem(
                        "Speaker: $outputLabel",
                        icon = themedIcon("assets/polyplus/mainmenu/headphones-02.svg"),
                    ) { devices = false }
                    DeviceVolume(input = false)
                }
                MenuItem(
                    "Leave party",
                    icon = themedIcon("assets/polyplus/mainmenu/x-close.svg"),
                ) { onClose(); PartyRepository.leave() }
                if (leader) {
                    MenuItem(
                        "Disband party",
                        icon = themedIcon("assets/polyplus/mainmenu/trash-01.svg"),
                        destructive = true,
                    ) {
                        onClose(); ConfirmPrompt.ask(
                            "Disband party?", "Everyone will be removed from the party.", "Disband",
                        ) { PartyRepository.disband() }
                    }
                }
            }
        }
    }
}

@Composable
fun PartyDialogs() {
    val voice by PartyVoice.ui.collectAsState()
    // Only the voice notice is gated here; the other dialogs return early on their own when
    // nothing is pending.
    if (voice.noticeOpen) VoiceNoticeDialog()
    ConfirmLeaveDialog()
    LeaveWorldDialog()
    PartySceneConsent()
    org.melmevik.polyplus.client.gui.ConfirmPromptHost()
}

@Composable
private fun DevicePicker(input: Boolean, onBack: () -> Unit) {
    Label(if (input) "Microphone" else "Speaker", fontSize = 12.sp, color = mutedText, fontWeight = FontWeight.Medium)
    DeviceOptions(input, onBack)
    TextButton("Back", Modifier.fillMaxWidth().height(38.dp), onBack)
}

@Composable
fun DeviceOptions(input: Boolean, onPicked: () -> Unit) {
    // The device list is remembered per input kind, so it is queried once while this composable
    // stays in the composition.
    val options = remember(input) { if (input) PartyAudio.inputDevices() else PartyAudio.outputDevices() }
    // The current device is re-read on every recomposition and compared to each option by string
    // equality.
    val current = if (input) PartyVoiceSettings.inputDevice() else PartyVoiceSettings.outputDevice()
    ScrollFade(
        modifier = Modifier,
        fadeStart = 2.dp,
        fadeDistance = 260.dp,
        background = OneConfigTheme.current.pageBackground,
    ) {
        options.forEach { device ->
            val selected = device == current
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    modifier = Modifier.weight(1f).height(24.dp)
                        .clickable {
                            if (input) PartyVoiceSettings.setInputDevice(device) else PartyVoiceSettings.setOutputDevice(device)
                            onPicked()
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An outlined ring whose inner dot is filled white only for the selected
                    // device.
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .border(1.5.dp, Color.White, RoundedCornerShape(99.dp))
                            .padding(2.dp)
                    ) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(99.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                        )
                    }
                    Label(text = device, fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

private val PartyCardWidth_9 = 280.dp

/** Popup card showing a player's head, a heading and caption, an optional warning and two action buttons. */
@Composable
internal fun PartyCard(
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
    /** Shown above the buttons in the danger text colour. */
    warning: String? = null,
) {
    Column(
        modifier = modifier
            .width(PartyCardWidth_9)
            .popup()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PlayerHead(seed = seedOf(player), size = 34.dp, modifier = Modifier, shape = headShape(34.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With captionFirst the caption goes above the heading, otherwise below it.
                if (captionFirst) {
                    Label(caption, 12.sp, color = mutedText)
                }
                Label(heading, 14.sp, weight = FontWeight.Medium)
                if (!captionFirst) {
                    Label(caption, 12.sp, color = mutedText)
                }
            }
        }
        // The warning line is only added when a warning is given.
        if (warning != null) {
            Label(warning, 12.sp, color = socialDangerText)
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dismiss button uses the secondary style; accept is primary and carries the
            // log-in icon, and the two buttons share the row width equally.
            TextButton(
                text = dismissLabel,
                source = null,
                style = ButtonStyle.Secondary,
                enabled = dismissEnabled,
                modifier = Modifier.weight(1f).height(38.dp),
                onClick = onDismiss,
            )
            TextButton(
                text = acceptLabel,
                source = themedIcon("assets/polyplus/mainmenu/log-in-04.svg"),
                style = ButtonStyle.Primary,
                enabled = acceptEnabled,
                modifier = Modifier.weight(1f).height(38.dp),
                onClick = onAccept,
            )
        }
    }
}

// -- Invites + local gating -------------------------------------------------

/** An incoming party invite with decline and join actions. */
@Composable
fun PartyInviteCard(invite: PartyInvite, modifier: Modifier = Modifier) {
    val names by PlayerNamesRepository.names.collectAsState()
    val senderName = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    // Decline and accept callbacks are remembered per invite, so a new invite gets fresh
    // callbacks.
    PartyCard(
        invite.sender,
        senderName,
        "Party invite · ${PartyCardText.partySize(invite.partySize)}",
        "Decline",
        remember(invite) { { PartyRepository.decline(invite) } },
        "Join party",
        remember(invite) { { PartyRepository.accept(invite) } },
        modifier
    )
}

/** Modal confirm shown when accepting a party invite would leave a current party. */
@Composable
private fun ConfirmLeaveDialog() {
    val pending by PartyRepository.confirmLeave.collectAsState()
    // Nothing renders unless PartyRepository.confirmLeave holds an invite.
    val invite = pending ?: return
    val names by PlayerNamesRepository.names.collectAsState()
    val displayName = names[invite.sender] ?: PlayerNamesRepository.nameOr(invite.sender)
    // Confirming calls confirmAccept(true) and cancelling calls confirmAccept(false); neither
    // callback depends on the invite, so remember has no key.
    ConfirmDialog(
        "You're already in a party",
        "Leave it and join $displayName's party?",
        "Leave and join",
        "Cancel",
        null,
        false,
        true,
        remember { { PartyRepository.confirmAccept(true) } },
        remember { { PartyRepository.confirmAccept(false) } }
    )
}

/** Describes what happens to the current world or server before joining the party. */
private fun leaveWorldText(pending: PartyJoin.Pending): String = when (pending.here) {
    // Chosen by the player's current situation: a singleplayer world saves, a hosted world saves
    // and closes for everyone in it, and a server names its address when one is known.
    PartyJoin.Here.SINGLEPLAYER -> "Your world saves first, then you join ${pending.target}."
    PartyJoin.Here.HOSTING -> "Your world saves and closes for everyone in it, then you join ${pending.target}."
    PartyJoin.Here.SERVER -> pending.address?.let { "You leave $it and join ${pending.target}." }
        ?: "You leave this world and join ${pending.target}."
}

/** Modal explaining what happens to the current world before accepting a party invite. */
@Composable
private fun LeaveWorldDialog() {
    // The dialog draws only while PartyJoin has a pending join; dismissing it calls
    // PartyJoin.cancel.
    val pending = PartyJoin.pending ?: return
    val problem = pending.problem
    val dismiss = remember { PartyJoin::cancel }
    ModalDialog(dismiss) {
        leaveWorldContent(problem, pending, this)
    }
}

/** Shown before joining voice; explains how voice is routed. */
@Composable
private fun VoiceNoticeDialog() {
    // Confirming calls PartyVoice.acceptNotice and cancelling calls PartyVoice.dismissNotice; the
    // dialog only opens while the voice UI state has noticeOpen set.
    ConfirmDialog(
        "Party voice",
        "Voice goes through Epic Online Services. On Linux, and when that isn't available, it goes peer-to-peer through Epic relays. Your microphone only turns on when you join voice.",
        "Join voice",
        "Cancel",
        themedIcon("assets/polyplus/mainmenu/microphone-01.svg"),
        false,
        true,
        remember { PartyVoice::acceptNotice },
        remember { PartyVoice::dismissNotice }
    )
}

/** One button for this friend's party-invite action. The filled variant uses the primary style
 *  while the action is enabled and drops the icon. Renders an empty spacer when there's no action. */
@Composable
fun PartyInvitePrompt(friendId: String, modifier: Modifier = Modifier, filled: Boolean = false) {
    val party by PartyRepository.party.collectAsState()
    val outgoing by PartyRepository.outgoingInvites.collectAsState()
    // With no invite action for this friend an empty Spacer is emitted and nothing else is drawn.
    val action = partyInviteItem(friendId, party, outgoing) ?: run { Spacer(Modifier); return }
    TextButton(
        action.label, icon = (if (!filled) action.icon else null)?.themedIcon(), modifier = modifier.height(38.dp),
        style = if (filled && action.enabled) ButtonStyle.Primary else ButtonStyle.Secondary,
        enabled = action.enabled, onClick = action.onClick
    )
}

/** Consent prompt for sharing the host's scene ([PartyScene.consentPrompt]) with the party. */
@Composable
private fun PartySceneConsent() {
    // The prompt draws only while PartyScene.consentPrompt is set; both answers go to
    // PartyScene.answerConsent.
    val entry = PartyScene.consentPrompt ?: return
    ConfirmDialog(
        title = "Share this scene?",
        message = "Show your party this spot from ${entry.label}? They'll see the blocks around it.",
        yesText = "Share",
        noText = "Use a built-in scene",
        null,
        false,
        true,
        onConfirm = { PartyScene.answerConsent(true) },
        onDeny = { PartyScene.answerConsent(false) },
    )
}

private val PartyPopoverWidth_12 = 206.dp

/**
 * A popover listing a member's head/name/location/voice, the join action,
 * the mute action with its volume control, and the leader management actions.
 */
@Composable
private fun MemberPopoverContent(host: SocialHost, cell: PartyCell, onClose: () -> Unit, party: Party) {
    Column(
        modifier = Modifier.width(PartyPopoverWidth_12).popup().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A speaking member's head gets a success-coloured border in the same shape as the
            // head.
            val speaking = if (cell.speaking) Modifier.border(1.dp, socialSuccessColor, headShape(38.dp)) else Modifier
            PlayerHead(seedOf(cell.id), 38.dp, Modifier.then(speaking), shape = headShape(38.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Label(
                    if (cell.leader) "${cell.name} · Leader" else cell.name,
                    size = 14.sp, weight = FontWeight.Medium,
                )
                // The local player always counts as online; another member counts as online only
                // when their member entry says so.
                Label(locationLabel(cell.state, online = cell.self || cell.member?.online == true), size = 12.sp, color = mutedText)
                voiceLabel(cell.member, cell.state)?.let { Label(it, size = 12.sp, color = mutedText) }
            }
        }
        // The join action renders as a full-width primary button and passes onClose, so the
        // popover shuts before joining.
        memberJoinItem(host, cell, onClose)?.let { join ->
            TextButton(text = join.label, onClick = join.onClick, icon = join.icon?.let { themedIcon(it) }, style = ButtonStyle.Primary, fullWidth = true, modifier = Modifier.fillMaxWidth().height(38.dp))
        }
        // The volume control and the mute button appear together and only for other members, since
        // memberMuteItem returns null for the local player.
        memberMuteItem(cell)?.let { mute ->
            MemberVolume(cell.id)
            TextButton(text = mute.label, onClick = mute.onClick, icon = mute.icon?.let { themedIcon(it) }, style = ButtonStyle.Secondary, fullWidth = true, modifier = Modifier.fillMaxWidth().height(38.dp))
        }
        val items = memberLeaderItems(party, cell, onClose)
        // The leader list is empty for non-leaders and for the local player's own cell, so this
        // block then adds nothing.
        if (items.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items.forEach { item ->
                    MenuItem(
                        item.label,
                        null,
                        null,
                        MenuItemSize.Compact,
                        item.danger,
                        false,
                        item.enabled,
                        null,
                        Modifier,
                        null,
                        item.onClick,
                    )
                }
            }
        }
    }
}

// Stores a member's volume, given in percent, as a fraction.
private fun memberVolumeSet(player: String, percent: Float) {
    // Percent becomes a fraction, so 150 is stored as 1.5.
    PartyVoiceSettings.setVolume(player, percent / 100f)
}

/**
 * Shared drag math for volume rows: map a 0..1 bar position to a 0..200 percentage, snapped to
 * steps of 5.
 */
private fun volumeRowProgress(onChange: (Float) -> Unit, progress: Float) {
    // Rounds to the nearest step of 5 percent: a position of 0.37 gives 74, which is 14.8 steps,
    // rounded to 15 steps, so 75.
    val pct = (progress * 200f / 5f).roundToInt() * 5f
    onChange(pct)
}

private fun deviceVolumeChange(input: Boolean, percent: MutableState<Float>, value: Float) {
    // The displayed value is updated first, then the matching input or output setter; saving is
    // left to a separate call.
    percent.value = value
    if (input) PartyVoiceSettings.setInputVolume(value) else PartyVoiceSettings.setOutputVolume(value)
}

/**
 * Invite picker rows: each candidate friend with head, name and online state, plus an Invite
 * button, or Cancel invite while an outgoing invite to that friend is pending.
 */
@Composable
private fun ColumnScope.invitePickerRows(
    candidates: List<Friend>,
    outgoing: androidx.compose.runtime.State<List<PartyInvite>>,
    names: androidx.compose.runtime.State<Map<String, String>>,
) {
    candidates.forEach { friend ->
        val pending = outgoing.value.firstOrNull { PartyRepository.samePlayer(it.recipient, friend.player) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlayerHead(seedOf(friend.player), 28.dp, Modifier, headShape(28.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Label(
                    names.value[friend.player] ?: PlayerNamesRepository.nameOr(friend.player),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Label(if (friend.online) "Online" else "Offline", fontSize = 11.sp, color = mutedText)
            }
            // A pending invite turns the action into Cancel invite; otherwise a primary Invite
            // button sends a new invite.
            if (pending != null) TextButton(text = "Cancel invite", modifier = Modifier.height(38.dp)) {
                PartyRepository.cancel(pending)
            } else {
                TextButton(
                    text = "Invite",
                    modifier = Modifier.height(38.dp),
                    style = ButtonStyle.Primary,
                ) {
                    PartyRepository.invite(friend.player)
                }
            }
        }
    }
}

/**
 * The device rows of the device picker: a leading "Default" entry (the empty device name) followed
 * by [options]. Picking one stores it as the input or output device and calls [onPicked].
 */
@Composable
private fun ColumnScope.DeviceOptionItems(
    options: List<String>,
    current: String?,
    input: Boolean,
    onPicked: () -> Unit
) {
    (listOf("") + options).forEach { option ->
        MenuItem(
            PartyAudio.deviceLabel(option.ifBlank { "Default" }),
            null,
            null,
            MenuItemSize.Compact,
            false,
            option == current,
            true,
            null,
            Modifier,
            null,
            {
                // A blank option is labelled "Default" and is stored as given when picked; the row
                // whose option equals current is shown as selected.
                if (input) {
                    PartyVoiceSettings.inputDevice = option
                } else {
                    PartyVoiceSettings.outputDevice = option
                }
                onPicked()
            }
        )
    }
}

/**
 * Body of the leave-world dialog. A [problem] is shown in the danger hue with only a close action;
 * otherwise the pending join is described and can be confirmed once it is ready.
 */
@Composable
private fun ColumnScope.LeaveWorldDialogContent(problem: String?, pending: PartyJoin.Pending) {
    // A problem switches both the title and the text, and the text uses the danger colour instead
    // of the muted colour.
    DialogTitle(if (problem != null) "Can't join" else "Leave this world?")
    SocialText(
        problem ?: leaveWorldText(pending),
        14.sp,
        color = if (problem != null) socialDangerText else mutedText
    )
    DialogButtons {
        // The first button always cancels the join through PartyJoin.cancel; it reads Close when
        // there is a problem.
        TextButton(if (problem != null) "Close" else "Cancel", Modifier.height(38.dp), PartyJoin::cancel)
        if (problem == null) {
            // The confirm button only exists when there is no problem, and it stays disabled and
            // reads "Checking..." until pending.ready is true.
            TextButton(
                if (pending.ready) "Leave and join" else "Checking...",
                null,
                Modifier.height(38.dp),
                ButtonStyle.Primary,
                pending.ready,
                PartyJoin::confirm
            )
        }
    }
}
