/*
 * Reloads the player's outfit list from the server and brings the shared library state in line
 * with it. Consent is checked first, then the state shows Loading unless it already holds data for
 * the current player. On success the outfits, active id and limit are copied in, and a blank
 * active outfit may start a background adoption. A failure keeps any loaded list, and the finally
 * block never leaves the state at Loading.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.http.HttpMethod
import java.util.UUID

// The refresh routine that loads the outfit list from the server and updates the library state to match.
// Members used here, declared elsewhere in the object:
//   var outfits: List<OutfitInfo>
//   var activeOutfitId: Int?
//   var state: LibraryState
//   var limit: Int
//   fun failureMessage(error: Throwable): String
//   fun activeOutfit(): OutfitInfo?
//   private fun claimBackgroundAdoption(owner: UUID, id: Int): Boolean
@StabilityInferred(parameters = 1)
object OutfitLibrary {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    /**
     * UUID of the player whose outfits are loaded, compared with the local player on each refresh.
     */
    @Volatile private var loadedFor: UUID? = null

    private suspend fun refreshLocked(): Result<Unit> {
        // Without consent, the outfit list and active id are cleared before the failure is
        // returned.
        if (!OutfitApi.allowed()) {
            outfits = emptyList()
            activeOutfitId = null
            state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
            return OutfitApi.privacyFailure()
        }
        val owner = ClientPlatform.localPlayerUuid()
        // For example, after an account switch loadedFor differs, so Loading shows even when the
        // state is Loaded; a same-player refresh keeps the old list visible.
        if (state !is LibraryState.Loaded || loadedFor != owner) state = LibraryState.Loading
        try {
            return OutfitApi.send<OutfitListResponse>(HttpMethod.Get, "/outfits")
                .onSuccess { response ->
                    outfits = response.outfits.map { it.toInfo() }
                    activeOutfitId = response.activeOutfitId
                    limit = response.limit
                    loadedFor = owner
                    state = LibraryState.Loaded
                    activeOutfit()?.let { active ->
                        if (active.blank && claimBackgroundAdoption(owner, active.id)) {
                            // claimBackgroundAdoption gates this per owner and id. The adoption is
                            // launched on the client scope, so the refresh does not wait for it.
                            PolyPlusClient.SCOPE.launch { adoptBlankOutfit(active) }
                        }
                    }
                }
                .onFailure { e ->
                    LOGGER.error("Failed to fetch outfits", e)
                    // A failed refresh leaves earlier loaded outfits in place instead of replacing
                    // them with an error.
                    if (state !is LibraryState.Loaded) {
                        state = LibraryState.Unavailable(failureMessage(e))
                    }
                }
                .map { }
        } finally {
            // Runs even if send throws, so Loading is reset to Idle.
            if (state is LibraryState.Loading) state = LibraryState.Idle
        }
    }
}
