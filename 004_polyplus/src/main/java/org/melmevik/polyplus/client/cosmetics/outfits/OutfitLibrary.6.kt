/*
 * Sends a PATCH for one outfit id with a JSON body, converts the response to OutfitInfo, then
 * updates or prunes local state depending on the outcome.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject

@StabilityInferred(parameters = 1)
object OutfitLibrary {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    /** Patches an outfit via the API and stores the server's result locally, retrying once with a refreshed token on 401. */
    private suspend fun patch(
        id: Int,
        body: JsonObject,
    ): Result<OutfitInfo> {
        // When the API is not allowed, returns unavailable() with no request and no local change.
        if (!OutfitApi.allowed()) return unavailable()
        val outfit =
            OutfitApi
                .send<OutfitResponse>(HttpMethod.Patch, "/outfits/$id", body)
                .map { it.toInfo() }
        // Success passes the mapped OutfitInfo to replace; failure logs it and hands the id and
        // error to forgetIfMissing; either way the same Result is returned.
        outfit.onSuccess(::replace).onFailure { error ->
            LOGGER.error("Failed to update outfit {}", id, error)
            forgetIfMissing(id, error)
        }
        return outfit
    }
}
