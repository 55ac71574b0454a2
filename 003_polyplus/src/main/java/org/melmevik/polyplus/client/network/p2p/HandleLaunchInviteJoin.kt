package org.melmevik.polyplus.client.network.p2p

/**
 * Suspends for as long as joinLaunchInvite takes for this invite id.
 */
private suspend fun handleLaunchInviteJoin(inviteId: Int) {
	P2PSessionManager.joinLaunchInvite(inviteId)
}
