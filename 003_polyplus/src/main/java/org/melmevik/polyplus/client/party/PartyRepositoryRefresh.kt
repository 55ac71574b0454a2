package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.PartyApi

/** Bring the party back in line with the server. */
suspend fun PartyRepository.refresh() {
    // The version is read before the request and passed to applyParty on every outcome.
    val baseline = partyVersion
    val partyResult = PartyApi.current()
    partyResult.onSuccess { applyParty(it, baseline) }
    partyResult.exceptionOrNull()?.let { error ->
        // No party on the server clears the local one.
        if (missing(error)) applyParty(null, baseline)
        else LOGGER.error("Failed to refresh party", error)
    }

    // Invites reload and refreshed emits even when the party request failed.
    refreshInvites()
    _refreshed.emit(Unit)
}
