/*
 * Kicks a player on the server, then removes them from the local party. A failure is reported and
 * leaves local state untouched.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi

/** Remove a player from the party. */
suspend fun PartyRepository.kick(player: String) {
    val kickResult = PartyApi.kick(player)
    kickResult.onSuccess {
        // A null party stays null.
        updateParty { party ->
            party?.copy(members = party.members.filterNot { samePlayer(it.player, player) })
        }
    }
    kickResult.exceptionOrNull()?.let { report("kick", "Couldn't remove that player", it) }
}
