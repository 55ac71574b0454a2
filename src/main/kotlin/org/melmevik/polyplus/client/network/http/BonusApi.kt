package org.melmevik.polyplus.client.network.http

import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.DiscoveredBonus

/** The backend's set-bonus routes. */
object BonusApi {
    /** The set bonuses the signed-in account has discovered. */
    suspend fun discovered(): Result<List<DiscoveredBonus>> =
        PolyPlusClient.HTTP.getBodyAuthorized("${PolyPlusConfig.apiUrl}/account/bonuses/discovered")
}
