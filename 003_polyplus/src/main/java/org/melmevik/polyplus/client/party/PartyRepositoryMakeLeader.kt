/*
 * Transfers leadership on the server, then passes the server's response to applyParty instead of
 * editing the party locally. Failures are reported.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi

/** Hand the party over to another member. */
suspend fun PartyRepository.makeLeader(player: String) {
    val leaderResult = PartyApi.transferLeader(player)
    leaderResult.onSuccess { applyParty(it) }
    leaderResult.exceptionOrNull()?.let { report("leader", "Couldn't change the leader", it) }
}
