package org.melmevik.polyplus.client.party

/** Reloads the pending invites after the party was left. */
suspend fun PartyRepository.onLeft() {
    // Only invites are reloaded; the party itself is untouched here.
    refreshInvites()
}
