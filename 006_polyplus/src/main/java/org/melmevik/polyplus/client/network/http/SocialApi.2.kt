package org.melmevik.polyplus.client.network.http

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig

object SocialApi {

    /**
     * runCatching also catches CancellationException, hence the check below.
     */
    suspend fun removeFriend(player: String): Result<Unit> = runCatching<Unit> {
        PolyPlusClient.HTTP.deleteAuthorized("${PolyPlusConfig.apiUrl}/social/friends/$player")
    }.onFailure {
        // A cancelled coroutine must not be hidden inside the failure result
        if (it is CancellationException) {
            // Throws only if this coroutine is cancelled; a CancellationException from elsewhere
            // stays a failure.
            currentCoroutineContext().ensureActive()
        }
    }
}
