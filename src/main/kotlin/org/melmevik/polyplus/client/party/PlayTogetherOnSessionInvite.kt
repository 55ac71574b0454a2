/*
 * Fetches incoming invites and looks for the one with inviteId, failing the flow when it is not
 * there. Otherwise it accepts the invite only while this flow is still active and connecting.
 */
package org.melmevik.polyplus.client.party

import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Join the hosted world through its invite. */
internal suspend fun playTogetherOnSessionInvite(current: PlayTogether.Active, inviteId: Int) {
    // A failed fetch gives null here and is treated like a missing invite.
    val invite = SessionsApi.incomingInvites().getOrNull()?.find { it.id == inviteId }
    if (invite == null) {
        ClientPlatform.runOnMain { PlayTogether.failed(current, "The world invite is gone") }
        return
    }
    // Identity (===) lets only this exact Active pass.
    if (PlayTogether.active === current && current.stage == PlayTogether.Stage.CONNECTING) {
        SessionsRepository.accept(invite)
    }
}
