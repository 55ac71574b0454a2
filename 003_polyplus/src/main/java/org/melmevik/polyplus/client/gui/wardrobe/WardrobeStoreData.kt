/*
 * Holds the wardrobe store listings as Compose state, so UI that reads them recomposes as load
 * fills them in. Inside one coroutine scope, load runs a featured branch (popular, newest,
 * purchasable bundles) alongside one branch per visible type, which pages through the store via
 * searchAll and merges into byType. failedTypes and featuredFailed record which fetches produced
 * nothing.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.cosmetics.BundleCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticStore
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticType

internal class WardrobeStoreData {
    var byType: Map<CosmeticType, List<CosmeticStoreInfo>> by mutableStateOf(emptyMap())
    var popular: List<CosmeticStoreInfo> by mutableStateOf(emptyList())
    var newest: List<CosmeticStoreInfo> by mutableStateOf(emptyList())
    var bundles: List<BundleInfo> by mutableStateOf(emptyList())
    var loading by mutableStateOf(true)
    var featuredLoading by mutableStateOf(true)
    var failedTypes: Set<CosmeticType> by mutableStateOf(emptySet())
    var featuredFailed by mutableStateOf(false)

    /**
     * Concatenated without deduplication, so an item in both a type list and popular appears
     * twice.
     */
    val all: List<CosmeticStoreInfo> get() = byType.values.flatten() + popular + newest

    /**
     * Maps each variant id to the cover of the first item in all order that has one; putIfAbsent
     * lets type lists win over popular and newest, and items without coverAssetId are skipped.
     */
    fun coversByVariant(): Map<Int, Int> {
        val map = HashMap<Int, Int>()
        for (info in all) {
            val cover = info.coverAssetId ?: continue
            for (variant in info.variantList) map.putIfAbsent(variant.id, cover)
        }
        return map
    }

    suspend fun load() {
        loading = true
        featuredLoading = true
        val visibleTypes = CosmeticType.entries.filter { it != CosmeticType.Unknown }

        coroutineScope {
            // featured + bundles fetch in parallel with the per type pulls
            launch {
                val p = async {
                    CosmeticStore.search(limit = 6, sort = CosmeticStore.Sort.Popularity).getOrNull()
                        ?.also { r -> popular = r.results.filterNot { it.type == CosmeticType.Unknown } }
                }
                val n = async {
                    CosmeticStore.search(limit = 6, sort = CosmeticStore.Sort.Newest).getOrNull()
                        ?.also { r -> newest = r.results.filterNot { it.type == CosmeticType.Unknown } }
                }
                val b = async {
                    BundleCatalog.search(limit = 6).getOrNull()?.also { r -> bundles = r.bundles.filter { it.purchasable } }
                }
                // True only when all three fetches failed, so any one success leaves
                // featuredFailed false.
                featuredFailed = p.await() == null && n.await() == null && b.await() == null
                featuredLoading = false
            }

            // one request per type in parallel, each merge lands as it completes
            visibleTypes.map { type ->
                launch {
                    val fetched = searchAll(type)
                    // Null fetch keeps previous; partial with an earlier list keeps that list;
                    // partial with none is used. With nothing to keep, the type is marked failed.
                    val previous = byType[type]
                    // a partial fetch never replaces an earlier list
                    val results = if (fetched == null) previous
                    else if (fetched.partial && previous != null) previous
                    else fetched.items
                    if (results != null) byType = byType + (type to results)
                    failedTypes = if (results == null) failedTypes + type else failedTypes - type
                }
            }
        }

        // Set again here because coroutineScope returns only after every launched child completes.
        featuredLoading = false
        loading = false
    }

    /**
     * Returns null only when page 1 fails, and a later failure returns what was collected, flagged
     * partial. With 100 items per page and a 10-page cap, at most 1000 items: with totalPages 3,
     * page reaches 4 after the third fetch and the complete result returns.
     */
    private suspend fun searchAll(type: CosmeticType): StoreResults? {
        val collected = LinkedHashMap<Int, CosmeticStoreInfo>()
        var page = 1
        while (true) {
            val response = CosmeticStore.search(page, 100, types = listOf(type.serializedName), sort = CosmeticStore.Sort.Popularity, cache = false).getOrNull()
                ?: return if (page == 1) null else StoreResults(collected.values.toList(), partial = true)

            // The first copy wins when an id repeats across pages, and LinkedHashMap keeps
            // popularity order.
            for (item in response.results) collected.putIfAbsent(item.id, item)
            page += 1
            if (page > response.pagination.totalPages || page > 10) return StoreResults(collected.values.toList(), partial = false)
        }
    }

    private class StoreResults(val items: List<CosmeticStoreInfo>, val partial: Boolean)
}
