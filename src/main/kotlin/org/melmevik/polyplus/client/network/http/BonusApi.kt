package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.network.http.responses.DiscoveredBonus

/** The backend's set-bonus routes. */
object BonusApi {
    /** The set bonuses the signed-in account has discovered. */
    suspend fun discovered(): Result<List<DiscoveredBonus>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/account/bonuses/discovered")

    /** The set bonuses wearing [cosmeticIds] together would grant; a refusal is a ClientRequestException. */
    suspend fun preview(cosmeticIds: List<Int>): Result<List<BonusRef>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/bonuses/preview?cosmetic_ids=${cosmeticIds.joinToString(",")}")
}
