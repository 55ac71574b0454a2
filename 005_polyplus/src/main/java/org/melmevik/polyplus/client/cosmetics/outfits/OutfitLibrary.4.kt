/*
 * Holds the client's list of outfits and the selected outfit id as Compose state that only this
 * object can change, and prunes entries when the server deletes them or reports them missing.
 * delete checks OutfitApi.allowed, sends the DELETE request, and on success removes the id and
 * clears the selection if it matched.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.apache.logging.log4j.LogManager
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpMethod

object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    var outfits by mutableStateOf(listOf<OutfitInfo>())
        private set

    var activeOutfitId by mutableStateOf<Int?>(null)
        private set

    // Forgets the outfit if the server says it's missing
    private fun forgetIfMissing(id: Int, error: Throwable) {
        // Only a ClientRequestException with status 404 counts; network errors or other statuses
        // leave the list and selection unchanged.
        if ((error as? ClientRequestException)?.response?.status?.value == 404) {
            LOGGER.warn(
                "Dropping outfit {} after a 404; it no longer exists on the server",
                id,
            )
            outfits = outfits.filter { it.id != id }
            if (activeOutfitId == id) {
                activeOutfitId = null
            }
        }
    }

    // Deletes the outfit on the server, then drops it from the local list and the active selection.
    suspend fun delete(id: Int): Result<Unit> {
        // When disallowed, no request is sent and local state stays as it was.
        if (!OutfitApi.allowed()) {
            return unavailable()
        }
        return OutfitApi.send<Unit>(HttpMethod.Delete, "/outfits/$id", null).also { result ->
            result.onSuccess {
                outfits = outfits.filter { it.id != id }
                if (activeOutfitId == id) {
                    activeOutfitId = null
                }
            }
            result.onFailure {
                LOGGER.error("Failed to delete outfit {}", id, it)
                // A 404 still removes the outfit locally, so deleting one already gone ends like a
                // success, though the failed Result is returned.
                forgetIfMissing(id, it)
            }
        }
    }
}
