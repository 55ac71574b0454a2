package org.melmevik.polyplus.client.cosmetics

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Like runCatching, but a failure caused by cancellation of the calling coroutine is rethrown. */
internal suspend inline fun <T> runSuspendCatching(block: () -> T): Result<T> =
    runCatching { block() }.onFailure {
        if (it is CancellationException) currentCoroutineContext().ensureActive()
    }
