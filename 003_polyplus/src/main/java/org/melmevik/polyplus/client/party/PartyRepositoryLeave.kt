/*
 * Leaves the party on the server, then clears the local party. Left is emitted only when
 * clearParty returns true, and a 404 clears the party without reporting.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.PartyApiException
import org.melmevik.polyplus.client.network.http.responses.PartyLeftReason

/** Leave the current party. */
suspend fun PartyRepository.leave() {
    // This is read before the request suspends, so clearParty gets the id held when leaving began.
    val leaveId = _party.value?.id
    val leaveResult = PartyApi.leave()
    leaveResult.onSuccess {
        if (clearParty(leaveId)) _left.emit(PartyLeftReason.Left)
    }
    leaveResult.exceptionOrNull()?.let { error ->
        // A 404 clears the local party without reporting an error.
        if (error is PartyApiException && error.status == 404) clearParty(leaveId)
        else report("leave", "Couldn't leave the party", error)
    }
}
