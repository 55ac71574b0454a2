package org.melmevik.polyplus.client.network.http

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException

/**
 * Like runCatching, but a cancellation of the calling coroutine is thrown on instead of being
 * returned as a failure.
 */
suspend inline fun <T> runSuspendCatching(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
