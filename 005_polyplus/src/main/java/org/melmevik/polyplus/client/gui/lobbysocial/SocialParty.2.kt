/*
 * Builds the context-menu actions that the lobby social UI shows for party members and friends.
 * Each builder reads the current snapshot values of the friends and party repositories, so a menu
 * reflects state only at the moment it is built. Player matching always goes through
 * PartyRepository.samePlayer rather than plain id equality.
 */
package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.design.ui.components.MenuAction
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyInvite
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.FriendsRepository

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
