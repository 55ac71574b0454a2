/*
 * Reads go straight to the map, while misses fetch on the IO dispatcher and keep only successful
 * results, so a failed id is fetched again on the next ask.
 */
package org.melmevik.polyplus.client.gui.events

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreView

/**
 * Cosmetic store views behind the reward art, keyed by catalog id.
 * Resolved on demand and cached for the session.
 */
internal object RewardViews {
    /**
     * ConcurrentHashMap lets get write from the IO dispatcher while cached reads the same map.
     */
    private val views = ConcurrentHashMap<Int, CosmeticStoreView>()

    /** The cached view for a catalog id, or null while it has not resolved yet. */
    fun cached(id: Int): CosmeticStoreView? = views[id]

    /** The view for a catalog id, fetched and cached on first ask. Null when the fetch fails. */
    suspend fun get(id: Int): CosmeticStoreView? = views[id] ?: withContext(Dispatchers.IO) {
        CosmeticStore.view(id).getOrNull()?.also { views[id] = it }
    }
}
