package org.melmevik.polyplus.client.social

/** The social page's loads: each waits until its list holds the newest page. */
suspend fun FriendsRepository.loadFriends() {
    friendsPaging.syncHead().join()
}

suspend fun FriendsRepository.loadIncomingRequests() {
    incomingPaging.syncHead().join()
}

suspend fun FriendsRepository.loadOutgoingRequests() {
    outgoingPaging.syncHead().join()
}

suspend fun FriendsRepository.loadBlocked() {
    blockedPaging.syncHead().join()
}
