/*
 * Gets an authorization, calls signedIn on it, and caches its response, profile id and expiry
 * under LOCK before returning it. The job reference is then handed to cleanupStartedJob in every
 * case.
 */
package org.melmevik.polyplus.client.network.http

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun startAuthorizationJob(
    renewable: String?,
    job: Ref.ObjectRef<Deferred<PolyAuthorization.Authorized>>,
): PolyAuthorization.Authorized {
    try {
        // With a null renewable value it authorizes afresh; otherwise it calls renew with that
        // value.
        val authorized = (renewable?.let { PolyAuthorization.renew(it) } ?: PolyAuthorization.authorize())
            .also { PolyAuthorization.signedIn(it) }
        PolyAuthorization.LOCK.withLock {
            PolyAuthorization.cachedResponse = authorized.response
            PolyAuthorization.cachedProfileId = authorized.profileId
            // Expiry is 120 minutes minus a 5-minute margin, so it is 115 minutes, or 6,900,000
            // ms, after now.
            PolyAuthorization.cachedExpiresAtMs = System.currentTimeMillis() + 120.minutes.inWholeMilliseconds - 5.minutes.inWholeMilliseconds
        }
        return authorized
    } finally {
        // clear the job reference on success and failure alike, even when cancelled
        withContext(NonCancellable) {
            cleanupStartedJob(job)
        }
    }
}
