package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi

/** Invite another player to the party. */
suspend fun PartyRepository.invite(player: String) {
    val inviteResult = PartyApi.invite(player)
    inviteResult.onSuccess { invite ->
        addInvite(_outgoingInvites, invite)
        // Reload the party when the invite belongs to a party we don't hold locally.
        if (_party.value?.id != invite.partyId) {
            refresh()
        }
    }
    // Only a failed result reaches report; a successful invite never does, so each call takes
    // exactly one path.
    inviteResult.exceptionOrNull()?.let { report("invite", "Couldn't send party invite", it) }
}
