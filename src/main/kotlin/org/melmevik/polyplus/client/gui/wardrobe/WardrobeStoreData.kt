package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

class WardrobeStoreData {
    var byType by mutableStateOf<Map<CosmeticType, List<CosmeticStoreInfo>>>(emptyMap())
    var popular by mutableStateOf<List<CosmeticStoreInfo>>(emptyList())
    var newest by mutableStateOf<List<CosmeticStoreInfo>>(emptyList())
    var bundles by mutableStateOf<List<BundleInfo>>(emptyList())
    var loading by mutableStateOf(true)
    var featuredLoading by mutableStateOf(true)

    /** Types whose store fetch failed. */
    var failedTypes by mutableStateOf<Set<CosmeticType>>(emptySet())
    var featuredFailed by mutableStateOf(false)

    val all: List<CosmeticStoreInfo>
        get() = byType.values.flatten() + popular + newest

    /** Cover asset per variant; the first item carrying a cover wins. */
    fun coversByVariant(): Map<Int, Int> {
        val out = HashMap<Int, Int>()
        // The order of all decides which cover wins: byType items come first, then popular, then
        // newest.
        for (item in all) {
            val cover = item.coverAssetId ?: continue
            for (variant in item.variantList) out.putIfAbsent(variant.id, cover)
        }
        return out
    }

    /**
     * Fetches the store listings for every known cosmetic type and the featured rows (popular,
     * newest, the featured bundle) in parallel, raising the loading flags while the requests run.
     */
    suspend fun load() {
        loading = true
        featuredLoading = true
        val types = CosmeticType.entries.filter { it != CosmeticType.Unknown }
        coroutineScope {
            val p = async { CosmeticStore.search(pageSize = 6, sort = CosmeticStore.Sort.Popularity).getOrNull()?.also { popular = it.results } }
            val n = async { CosmeticStore.search(pageSize = 6, sort = CosmeticStore.Sort.Newest).getOrNull()?.also { newest = it.results } }
            val b = async { BundleCatalog.featured()?.also { bundles = listOf(it.info) } }
            val fetched = types.map { type -> async { type to searchAll(type) } }.awaitAll()
            val failed = HashSet<CosmeticType>()
            val rebuilt = LinkedHashMap<CosmeticType, List<CosmeticStoreInfo>>()
            for ((type, result) in fetched) {
                // Partial results still count as loaded, so only a first-page failure puts a type
                // in failedTypes.
                if (result == null) failed += type else rebuilt[type] = result.items
            }
            // Both values are replaced whole, so types from earlier loads that are absent now are
            // dropped.
            byType = rebuilt
            failedTypes = failed
            // The featured rows count as failed only when popular, newest and the bundle all fail.
            featuredFailed = p.await() == null && n.await() == null && b.await() == null
        }
        featuredLoading = false
        loading = false
    }

    /** Collects up to 10 pages of popularity-sorted results for one type. */
    private suspend fun searchAll(type: CosmeticType): StoreResults? {
        val merged = LinkedHashMap<Int, CosmeticStoreInfo>()
        var offset = 1
        while (true) {
            val result = CosmeticStore.search(
                offset, 100,
                sort = CosmeticStore.Sort.Popularity,
                types = listOf(type.serializedName),
                hideAlreadyOwned = false
            )
            // A failed first page marks the whole type as failed; a failure on a later page keeps
            // the pages already merged and flags the result as partial.
            val search = result.getOrNull() ?: return if (offset == 1) null else
                StoreResults(merged.values.toList(), partial = true)
            // Duplicate ids across pages keep their first, higher-ranked entry.
            search.results.forEach { merged.putIfAbsent(it.id, it) }
            // Pages are 1-based. The loop stops at the last reported page or after page 10, so at
            // most 1,000 items per type.
            if (offset >= search.pagination.totalPages || offset >= 10) break
            offset++
        }
        return StoreResults(merged.values.toList(), partial = false)
    }

    /** Merged search results; partial when a page after the first failed. */
    private class StoreResults(val items: List<CosmeticStoreInfo>, val partial: Boolean)
}
