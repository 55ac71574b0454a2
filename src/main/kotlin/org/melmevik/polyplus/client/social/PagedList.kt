package org.melmevik.polyplus.client.social

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.CursorPage
import org.melmevik.polyplus.client.network.http.respectingRateLimit

/**
 * Cursor-paginated item list with tracked load state and rate-limit-aware pagination.
 *
 * Pagination flow:
 *  - [refresh]: cancels any in-flight job, fetches page 1, replaces items.
 *  - [syncHead]: fetches page 1, prepends new items (or refreshes if nothing is loaded yet).
 *  - [loadMore]: fetches next page by cursor and appends. Safe to call repeatedly.
 *  - [clear]: resets to empty state.
 *
 * Cursor, generation and load state change under [lock]; item updates are atomic. Generation-based
 * staleness detection ensures only the latest data persists, and [Mutex] prevents HTTP request overlap.
 *
 * @param label human-readable name for logs
 * @param keyOf extract unique key from item (used for deduplication)
 * @param fetch fetch one page: (cursor) -> Result<CursorPage> where null cursor means start
 */
class PagedList<T, K : Any>(
    private val label: String,
    private val keyOf: (T) -> K,
    private val fetch: suspend (cursor: String?) -> Result<CursorPage<T>>,
) {
    private val _items = MutableStateFlow<List<T>>(emptyList())
    val items: StateFlow<List<T>> = _items.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    // Guards state mutations (cursor, loaded, generation, retryAt). NOT held across IO.
    private val lock = Any()

    // Guards in-flight HTTP requests so they don't overlap.
    private val fetching = Mutex()

    // Bumped by refresh()/clear() so stale in-flight jobs self-discard instead of overwriting
    // a newer fetch. Read/written only under [lock].
    private var generation = 0L
    private var cursor: String? = null
    private var loaded = false

    // Currently-running fetch job. Tracked so refresh() can cancel it and start fresh.
    private var job: Job? = null

    // Throttles retries after a failed loadMore(); reset by a successful first-page load and by clear().
    private var retryAt = 0L
    private companion object {
        val LOGGER: Logger = LogManager.getLogger()
        const val RETRY_DELAY_MILLIS = 5_000L
    }

    /** Cancel and restart. Fetches page 1, replaces items. */
    fun refresh(): Job {
        synchronized(lock) {
            // The old job is cancelled before the generation bump, and enqueue then records the
            // new job as the one to cancel next.
            job?.cancel()
            generation++
            val launched = generation
            return enqueue { loadFirst(launched) }
        }
    }

    /** Merge first page into existing list. Deduplicates by key. */
    fun syncHead(): Job {
        synchronized(lock) {
            return if (loaded) {
                val launched = generation
                enqueue { mergeFirst(launched) }
            } else {
                // Nothing is loaded yet, so an active first-page load is joined instead of being
                // restarted. Otherwise a full refresh is started.
                job?.takeIf { it.isActive } ?: refresh()
            }
        }
    }

    /**
     * Fetch and append the page after [cursor]. No-op if [hasMore] is false, in-flight, or nothing loaded.
     * Respects rate-limit throttling and retry cooldown.
     */
    fun loadMore() {
        synchronized(lock) {
            val next = cursor
            // A null cursor means the last page was reached. Only one job runs at a time, so an
            // active refresh or merge also blocks appending.
            if (!loaded || next == null || job?.isActive == true || System.currentTimeMillis() < retryAt) return
            val launched = generation
            enqueue { appendPage(launched, next) }
        }
    }

    /** Reset to empty state and invalidate in-flight fetches. */
    fun clear() {
        synchronized(lock) {
            job?.cancel()
            generation++
            cursor = null
            loaded = false
            retryAt = 0L
            _items.value = emptyList()
            _hasMore.value = false
        }
    }

    /** Mutate items directly. */
    fun update(transform: (List<T>) -> List<T>) {
        // MutableStateFlow.update may run transform more than once under contention, so transform
        // must have no side effects.
        _items.update(transform)
    }

    /** Prepend one item to the front. Deduplicates by key. */
    fun putFirst(item: T) {
        val key = keyOf(item)
        _items.update { list -> listOf(item) + list.filterNot { keyOf(it) == key } }
    }

    /** Remove all items matching the predicate. */
    fun removeIf(predicate: (T) -> Boolean) {
        _items.update { list -> list.filterNot(predicate) }
    }

    // Launch a fetch job and remember it so it can be cancelled.
    // Serialized by [fetching] to prevent concurrent HTTP requests.
    private fun enqueue(block: suspend () -> Unit): Job =
        PolyPlusClient.SCOPE.launch { fetching.withLock { block() } }.also { job = it }

    private suspend fun loadFirst(launched: Long) {
        val result = respectingRateLimit { fetch(null) }
        synchronized(lock) {
            // This return leaves loadFirst itself, so a stale result is discarded without touching
            // state and its failure is not logged either.
            if (launched != generation) return
            result.onSuccess { page ->
                _items.value = page.items.distinctBy(keyOf)
                cursor = page.cursor
                _hasMore.value = page.cursor != null
                loaded = true
                retryAt = 0L
            }
        }
        // Logging happens outside the lock, which is held only for state changes.
        result.onFailure { e ->
            LOGGER.error("Failed to load $label", e)
        }
    }

    private suspend fun mergeFirst(launched: Long) {
        val result = respectingRateLimit { fetch(null) }
        synchronized(lock) {
            if (launched != generation) return
            result.onSuccess { page ->
                val fresh = page.items.distinctBy(keyOf)
                val freshKeys = fresh.mapTo(HashSet()) { keyOf(it) }
                // Server copies win and move to the front. For example, current [B, C] with fresh
                // [A, B] gives [A, B, C].
                _items.update { current -> fresh + current.filterNot { keyOf(it) in freshKeys } }
            }
        }
        result.onFailure { e ->
            LOGGER.error("Failed to update $label", e)
        }
    }

    private suspend fun appendPage(launched: Long, next: String) {
        // Only appends drive the loading flag. First-page loads and merges leave it untouched.
        _loading.value = true
        try {
            val result = respectingRateLimit { fetch(next) }
            synchronized(lock) {
                // Drops the page if a refresh or clear bumped the generation, or if the cursor has
                // already moved past next, so the same page is never appended twice.
                if (launched != generation || cursor != next) return
                result.onSuccess { page ->
                    _items.update { current ->
                        val keys = current.mapTo(HashSet()) { keyOf(it) }
                        // Existing copies are kept and duplicates from the new page are dropped.
                        // For example, current [A, B] with a page of [B, C] gives [A, B, C].
                        current + page.items.distinctBy(keyOf).filterNot { keyOf(it) in keys }
                    }
                    cursor = page.cursor
                    _hasMore.value = page.cursor != null
                }.onFailure {
                    // After a failure at t=10_000 ms, loadMore does nothing until t=15_000 ms.
                    retryAt = System.currentTimeMillis() + RETRY_DELAY_MILLIS
                }
            }
            result.onFailure { e ->
                LOGGER.error("Failed to load more $label", e)
            }
        } finally {
            // Runs on cancellation too, so loading never stays stuck at true.
            _loading.value = false
        }
    }
}
