package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository

fun memberMenuItems(
    host: SocialHost,
    party: Party,
    cell: PartyCell
): List<MenuAction> {
    // Join and mute items may be null and are dropped.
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
    return when {
        // Membership is checked before outgoing invites, so a member who still has a pending
        // invite shows "In your party". A null party makes this false.
        party?.members?.any { PartyRepository.samePlayer(it.player, friendId) } == true -> MenuAction("In your party", {}, enabled = false)
        outgoing.any { PartyRepository.samePlayer(it.recipient, friendId) } -> MenuAction("Invited to party", {}, enabled = false)
        // If inviting isn't allowed, no entry is shown at all.
        PartyRepository.canInvite(party) ->
            MenuAction("Invite to party", { PartyRepository.invite(friendId) }, "assets/polyplus/mainmenu/user-plus-01.svg")

        else -> null
    }
}
