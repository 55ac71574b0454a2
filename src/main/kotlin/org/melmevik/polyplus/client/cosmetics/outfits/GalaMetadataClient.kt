package org.melmevik.polyplus.client.cosmetics.outfits

import io.ktor.http.HttpMethod
import org.melmevik.polyplus.client.privacy.OnlineServicesDisabledException

/** The skin library's metadata requests to the PolyPlus backend (SkinLibrary.refresh lists through it). */
internal object GalaMetadataClient {

    /** One listing: the account's recorded skins and the most the library holds (null when the server gives none). */
    class SkinPage(val data: List<PlayerSkinInfo>, val total: Int?)

    /** The signed-in account's skins; fails with [OnlineServicesDisabledException] while online services are off. */
    suspend fun list(): Result<SkinPage> {
        if (!OutfitApi.allowed()) return Result.failure(OnlineServicesDisabledException())
        return OutfitApi.send<SkinListResponse>(HttpMethod.Get, "/skins")
            .map { response -> SkinPage(response.skins.map { it.toInfo() }, response.limit) }
    }
}
