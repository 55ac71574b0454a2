package org.melmevik.polyplus.client.party

/**
 * The wait between failed attempts: 1 s after the first failure, doubling after each further one up
 * to [maxMs]. [reason] is the last failure's, for logs.
 */
class Backoff(private val maxMs: Long) {
    var delayMs = 0L
        private set
    var reason: String? = null
        private set

    fun fail(reason: String) {
        this.reason = reason
        delayMs = if (delayMs == 0L) minOf(FIRST_MS, maxMs) else (delayMs * 2).coerceAtMost(maxMs)
    }

    private companion object {
        const val FIRST_MS = 1_000L
    }
}
