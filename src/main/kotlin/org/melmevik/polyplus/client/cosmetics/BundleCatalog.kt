package org.melmevik.polyplus.client.cosmetics

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.Serializable
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.BundleInfo
import org.melmevik.polyplus.client.network.http.runSuspendCatching

/** The store's bundles: the one it features now. */
object BundleCatalog {
    @Serializable
    private data class Featured(val bundle: BundleInfo, val cosmetics: List<Int> = emptyList(), val emotes: List<Int> = emptyList())

    /** The featured bundle with its cosmetic and emote ids; null when there is none or it can't be read. */
    suspend fun featured(): FeaturedBundle? = runSuspendCatching {
        val response = PolyPlusClient.HTTP.get("${PolyPlusConfig.apiUrl}/store/bundles/featured")
        if (response.status != HttpStatusCode.OK) return null
        response.body<Featured>().let { FeaturedBundle(it.bundle, it.cosmetics, it.emotes) }
    }.getOrNull()
}
