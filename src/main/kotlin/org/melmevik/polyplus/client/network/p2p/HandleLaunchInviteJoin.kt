package org.melmevik.polyplus.client.network.p2p

import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * Takes up the world invite the launcher started the game with (the `polyplus.launchInvite`
 * setting, the invite's id) once the first frame is drawn; the handler is then done.
 */
fun registerLaunchInviteJoin() {
	val inviteId = System.getProperty("polyplus.launchInvite")?.toIntOrNull() ?: return
	LaunchInviteEventHandler {
		PolyPlusClient.SCOPE.launch { handleLaunchInviteJoin(inviteId) }
		true
	}.register()
}

/**
 * Suspends for as long as joinLaunchInvite takes for this invite id.
 */
private suspend fun handleLaunchInviteJoin(inviteId: Int) {
	P2PSessionManager.joinLaunchInvite(inviteId)
}
