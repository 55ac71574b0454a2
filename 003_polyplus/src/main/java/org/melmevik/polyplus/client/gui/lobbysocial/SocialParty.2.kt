package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.party.PartyVoiceSettings
import org.melmevik.polyplus.client.social.FriendsRepository

fun memberSocialItems(cell: PartyCell): List<MenuAction> {
    if (cell.self) return emptyList()
    // A blocked player gets no social items at all, not even the block item.
    val blocked = FriendsRepository.blocked.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    if (blocked) return emptyList()
    val isFriend = FriendsRepository.friends.value.any { PartyRepository.samePlayer(it.player, cell.id) }
    val hasRequest =
        (FriendsRepository.incomingRequests.value + FriendsRepository.outgoingRequests.value).any {
            PartyRepository.samePlayer(it.player, cell.id)
        }
    // "Add friend" is hidden once they are friends or a request is pending in either direction.
    return listOfNotNull(
        if (isFriend || hasRequest) null else MenuAction("Add friend", "assets/polyplus/mainmenu/user-plus-01.svg", onClick = {
            FriendsRepository.sendRequest(cell.id) { SocialNotices.emit("Friend request sent to ${cell.name}") }
        }),
        blockMenuItem(cell.name) { FriendsRepository.block(cell.id) },
    )
}

fun memberMenuItems(host: SocialHost, party: Party, cell: PartyCell): List<MenuAction> =
    listOfNotNull(memberJoinItem(host, cell), memberMuteItem(cell)) + memberLeaderItems(party, cell) + memberSocialItems(cell)

/** The "Invite to party" item on a friend row (or a status stand-in), when allowed. */
fun partyInviteItem(
    friendId: String,
    party: Party? = PartyRepository.party.value,
    outgoing: List<PartyInvite> = PartyRepository.outgoingInvites.value,
): MenuAction? = when {
    // Checks run in order, so a member shows "In your party" even if an invite is still pending.
    // With no party, the membership check is skipped.
    party?.members?.any { PartyRepository.samePlayer(it.player, friendId) } == true ->
        MenuAction("In your party", enabled = false, onClick = {})
    outgoing.any { PartyRepository.samePlayer(it.recipient, friendId) } -> MenuAction("Invited to party", enabled = false, onClick = {})
    PartyRepository.canInvite(party) -> MenuAction("Invite to party", "assets/polyplus/mainmenu/user-plus-01.svg", onClick = { PartyRepository.invite(friendId) })
    else -> null
}

@Composable
fun MemberPopover(host: SocialHost, party: Party, cell: PartyCell, onClose: () -> Unit) {
    AbovePopup(onDismiss = onClose) {
        Column(Modifier.fillMaxWidth().background(UiColors.Surface2)) {
            memberMenuItems(host, party, cell).forEach { item ->
                MenuRow(item) { item.onClick(); onClose() }
            }
            if (!cell.self) MemberVolume(cell.id)
        }
    }
}

@Composable
private fun MemberVolume(player: String) {
    // Keyed by the lowercased player ID.
    val percent = (PartyVoiceSettings.memberVolumes[player.lowercase()] ?: 1f) * 100f
    // The slider works in percent and stores a fraction, so 75 is saved as 0.75. The callback is
    // rebuilt only when the player changes.
    VolumeRow(percent, onChange = remember(player) { { v -> PartyVoiceSettings.setMemberVolume(player, v / 100f) } })
}
