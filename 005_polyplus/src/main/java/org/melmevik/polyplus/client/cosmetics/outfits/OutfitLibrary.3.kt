/*
 * Applies, renames and favourites saved outfits. Applying is handed to the cosmetic service's
 * equip queue together with a shared mutex. applyQueued marks the library busy and applying before
 * the work starts, and applyDone clears both flags again. Renaming and favouriting each send a
 * one-field JSON patch for the outfit id.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlin.jvm.Volatile
import kotlinx.coroutines.sync.Mutex
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OutfitLibrary {

    private val requestLock = Mutex()

    /** Set while an outfit is being applied. */
    @Volatile private var applying = false

    // region mutations

    /** Hands the request off to the equip queue, guarded by the request lock. */
    suspend fun apply(id: Int): Result<OutfitInfo> {
        // Returns early, without touching the queue or the lock, when the API reports it is not
        // allowed.
        if (!OutfitApi.allowed()) return unavailable()
        return CosmeticService.equipQueue.handOff(
            lock = requestLock,
            block = { applyQueued(id) },
            onFailure = { error -> applyDone(); Result.failure(error) }
        )
    }

    private suspend fun applyQueued(id: Int): Result<Applied> {
        setBusy(true)
        applying = true
        try {
            return applyColours(id)
        } catch (throwable: Throwable) {
            // Clears both flags before rethrowing, so a thrown error does not leave applying set;
            // on a normal return the flags stay set until applyDone is called.
            applyDone()
            throw throwable
        }
    }

    internal fun applyDone() {
        applying = false
        setBusy(false)
    }

    internal class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        val keepLook: Boolean,
        val changesSkin: Boolean,
    )

    suspend fun rename(id: Int, name: String): Result<OutfitInfo> {
        /**
         * Names made only of whitespace trim to empty and are rejected, while "  Summer " is sent
         * as "Summer".
         */
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return Result.failure(OutfitException("Give the outfit a name."))
        return patch(id, buildJsonObject { put("name", trimmed) })
    }

    suspend fun setFavorite(id: Int, favorite: Boolean): Result<OutfitInfo> {
        // Only the favorite field goes into the patch, so the name is not sent.
        return patch(id, buildJsonObject { put("favorite", favorite) })
    }

    // endregion
}
