/*
 * Clears the shared current job and its profile id under LOCK, but only when they still refer to
 * the job this call started. This leaves a newer job that replaced it in place.
 */
package org.melmevik.polyplus.client.network.http

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.withLock

/** Removes this call's job reference once it has finished, runs under [NonCancellable]. */
internal suspend fun cleanupStartedJob(job: Ref.ObjectRef<Deferred<PolyAuthorization.Authorized>>) {
    PolyAuthorization.LOCK.withLock {
        val started = job.element
            ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")
        if (PolyAuthorization.currentJob === started) {
            PolyAuthorization.currentJob = null
            PolyAuthorization.currentJobProfileId = null
        }
    }
}
