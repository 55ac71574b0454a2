package org.melmevik.polyplus.client.cosmetics

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreInfo
import org.melmevik.polyplus.client.network.http.responses.CosmeticStoreView
import org.melmevik.polyplus.client.network.http.runSuspendCatching

/** The backend's cosmetics store: its listing, a page at a time. */
object CosmeticStore {
    enum class Sort(val serializedName: String) { Popularity("popularity"), Newest("newest") }

    @Serializable
    data class Pagination(val page: Int = 1, @SerialName("total_pages") val totalPages: Int = 1)

    @Serializable
    data class SearchResult(val results: List<CosmeticStoreInfo> = emptyList(), val pagination: Pagination = Pagination())

    /** The store's page of variant [variantId]; a failure or non-2xx answer is a failed result. */
    suspend fun view(variantId: Int): Result<CosmeticStoreView> = runSuspendCatching {
        val response = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/store/cosmetics/$variantId")
        check(response.status.isSuccess()) { "The store answered ${response.status.value}" }
        response.body<CosmeticStoreView>()
    }

    /**
     * Page [page] (from 1) of the store, [pageSize] items each, in [sort] order: only the given [types] when named,
     * and without what the player owns when [hideAlreadyOwned]; a failure or non-2xx answer is a failed result.
     */
    suspend fun search(
        page: Int = 1,
        pageSize: Int = 100,
        sort: Sort = Sort.Popularity,
        types: List<String>? = null,
        hideAlreadyOwned: Boolean = false,
    ): Result<SearchResult> = runSuspendCatching {
        val filters = types?.let { "&types=${it.joinToString(",")}" }.orEmpty() + if (hideAlreadyOwned) "&hide_owned=true" else ""
        val response = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/store/cosmetics?page=$page&page_size=$pageSize&sort=${sort.serializedName}$filters")
        check(response.status.isSuccess()) { "The store answered ${response.status.value}" }
        response.body<SearchResult>()
    }
}
