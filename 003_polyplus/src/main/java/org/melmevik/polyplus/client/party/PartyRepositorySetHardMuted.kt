/*
 * Sets a member's server-side mute, then updates that member's muted flag in the local party.
 * Failures are reported and change nothing locally.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi

/** Server mute another member. */
suspend fun PartyRepository.setHardMuted(player: String, muted: Boolean) {
    val muteResult = PartyApi.setHardMuted(player, muted)
    muteResult.onSuccess {
        // Members not matching samePlayer are kept unchanged.
        updateParty { party ->
            party?.copy(members = party.members.map { member ->
                if (samePlayer(member.player, player)) member.copy(muted = muted) else member
            })
        }
    }
    muteResult.exceptionOrNull()?.let { report("hard mute", "Couldn't change their voice", it) }
}
