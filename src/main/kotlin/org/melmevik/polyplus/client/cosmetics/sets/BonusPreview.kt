/*
 * Fetches and caches, for the current account, the bonuses the server says a set of cosmetic ids
 * would grant, keyed by the sorted distinct ids. preview tries the cache under its lock, fails
 * fast while a rate-limit window is open, calls BonusApi, turns plain 4xx rejections into empty
 * results, and stores the answer only if no clear happened meanwhile. The cache lock guards the
 * map, the account and the generation, and lookup empties everything whenever the local player's
 * id changes. clear also bumps revision on the main thread so Compose readers observe the reset.
 */
package org.melmevik.polyplus.client.cosmetics.sets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.melmevik.polyplus.client.network.http.BonusApi
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode

object BonusPreview {
    private const val CACHE_SIZE = 32
    private const val DEFAULT_BACKOFF_MS = 5_000L
    private const val ENTRY_LIFETIME_MS = 60_000L

    private class Entry(val bonuses: List<BonusRef>, val storedAtMs: Long)

    /**
     * Access-ordered, so reads count as use: once a 33rd entry is put, the least recently read one
     * is evicted.
     */
    private val cache = object : LinkedHashMap<List<Int>, Entry>(CACHE_SIZE, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<List<Int>, Entry>?) = size > CACHE_SIZE
    }
    /** The account the cache was filled for; a change empties it. */
    private var account: UUID? = null
    /**
     * Incremented on every clear; preview records it before the network call and stores the reply
     * only if it is still unchanged afterwards.
     */
    private var generation = 0
    /**
     * Epoch millis before which preview fails without calling the server; written by noteRateLimit
     * outside the lock, hence volatile.
     */
    @Volatile private var blockedUntilMs = 0L

    /** Bumped on the main thread each time the cache is cleared, so readers pick up the change. */
    var revision by mutableIntStateOf(0)
        private set

    /** The cached result of [preview] for this set, or null when none is fresh. */
    fun cached(cosmeticIds: Collection<Int>): List<BonusRef>? = synchronized(cache) { lookup(key(cosmeticIds)) }

    /** How much longer the cached entry for this set stays fresh, or 0 when there is none. */
    fun remainingMs(cosmeticIds: Collection<Int>): Long = synchronized(cache) {
        val cacheKey = key(cosmeticIds)
        // Runs the account check first, so entries of a previous account are dropped.
        lookup(cacheKey)
        // An entry stored 45 000 ms ago gives 15 000; one stored 70 000 ms ago gives -10 000,
        // coerced to 0.
        cache[cacheKey]?.let { (ENTRY_LIFETIME_MS - (System.currentTimeMillis() - it.storedAtMs)).coerceAtLeast(0L) } ?: 0L
    }

    /**
     * Asks the server what [cosmeticIds] would grant. Cached and order-insensitive, since the ids are
     * deduplicated and sorted first. An empty set, or one the server rejects with a 4xx other than 429,
     * is a success with no bonuses.
     */
    suspend fun preview(cosmeticIds: Collection<Int>): Result<List<BonusRef>> {
        val cacheKey = key(cosmeticIds)
        // Nothing is requested or cached for an empty set.
        if (cacheKey.isEmpty()) return Result.success(emptyList())
        val stamp: Int
        synchronized(cache) {
            lookup(cacheKey)?.let { return Result.success(it) }
            // Read under the same lock as the miss, so any clear after this point is detected
            // before storing.
            stamp = generation
        }

        // Checked only after the cache, so fresh entries are still served during a cooldown.
        val wait = blockedUntilMs - System.currentTimeMillis()
        if (wait > 0) {
            return Result.failure(IllegalStateException("Bonus previews are cooling down for ${wait}ms"))
        }

        // A rejected 4xx becomes a success with an empty list, which is then cached like any
        // answer; any other failure stays a failure.
        val result = BonusApi.preview(cacheKey).recoverCatching { error ->
            if (rejected(error)) emptyList() else throw error
        }

        result.onSuccess { bonuses ->
            synchronized(cache) {
                // The cache was cleared while this was in flight, so this answer may belong to a previous
                // account and must not be stored under the same key.
                if (generation == stamp) cache[cacheKey] = Entry(bonuses, System.currentTimeMillis())
            }
        }
        // Only a 429 failure opens a window; rejected 4xx replies are successes by now and never
        // reach here.
        result.exceptionOrNull()?.let(::noteRateLimit)
        return result
    }

    /**
     * Whether [error] might clear on its own: a 5xx, a 429 or any failure without an HTTP status other
     * than an [IllegalArgumentException]. Other statuses will not.
     */
    fun shouldRetry(error: Throwable): Boolean {
        if (error is IllegalArgumentException) return false
        // A failure with no status, such as a connection error, counts as transient.
        val status = statusOf(error) ?: return true
        return status == HttpStatusCode.TooManyRequests.value || status >= 500
    }

    /** A 4xx other than a rate limit. Those settle as no bonuses. */
    private fun rejected(error: Throwable): Boolean {
        val status = statusOf(error) ?: return false
        // 404 gives true, 429 gives false, 503 gives false.
        return status in 400 until 500 && status != HttpStatusCode.TooManyRequests.value
    }

    /**
     * Only a ClientRequestException yields a status; every other throwable maps to null.
     */
    private fun statusOf(error: Throwable): Int? {
        return when (error) {
            is ClientRequestException -> error.response.status.value
            else -> null
        }
    }

    fun clear() {
        synchronized(cache) {
            cache.clear()
            // Replies still in flight must not refill the cache.
            generation++
        }
        // Runs after the lock is released; the state write is deferred to the main thread.
        ClientPlatform.runOnMain { revision++ }
    }

    private fun lookup(key: List<Int>): List<BonusRef>? {
        // Always called with the cache lock held, so the account swap and clear are atomic with
        // the read.
        val self = ClientPlatform.localPlayerUuid()
        if (account != self) {
            account = self
            cache.clear()
            // Same as [clear]: replies still in flight were fetched for the previous account.
            generation++
        }

        val entry = cache[key] ?: return null
        // Strictly greater, so an entry exactly 60 000 ms old is still served.
        if (System.currentTimeMillis() - entry.storedAtMs > ENTRY_LIFETIME_MS) {
            cache.remove(key)
            return null
        }
        return entry.bonuses
    }

    /**
     * [5, 3, 5] and [3, 5] both become [3, 5], sharing one entry.
     */
    private fun key(cosmeticIds: Collection<Int>) = cosmeticIds.distinct().sorted()

    /** Honours Retry-After on a 429, falling back to [DEFAULT_BACKOFF_MS]. */
    private fun noteRateLimit(error: Throwable) {
        if (error !is ClientRequestException) return
        if (error.response.status != HttpStatusCode.TooManyRequests) return

        // "2" gives 2 000 ms; a missing or non-numeric value gives null and falls back to 5 000
        // ms.
        val seconds = error.response.headers["Retry-After"]?.toLongOrNull()
        blockedUntilMs = System.currentTimeMillis() + (seconds?.times(1000) ?: DEFAULT_BACKOFF_MS)
    }
}
