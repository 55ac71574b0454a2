/*
 * Saves the local player's current skin and Mojang cape as a new server-side outfit.
 * createFromCurrent runs under a mutex and flags the library busy while it works. It refreshes the
 * cape, records the skin, then posts both ids plus the particle colour to the outfits endpoint. On
 * success it merges the outfit into local state, makes it active and refreshes. A failing step
 * returns a Result.failure wrapping an OutfitException and skips every later step.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")
    /**
     * Mutex is not reentrant, so code already inside withLock must never lock it again or it
     * suspends forever.
     */
    private val requestLock = Mutex()

    /**
     * Record an outfit from the local player's Minecraft skin and cape.
     */
    suspend fun createFromCurrent(): Result<OutfitInfo> {
        // Checked before locking, so a disallowed call returns at once without waiting on the lock
        // or toggling busy.
        if (!OutfitApi.allowed()) return unavailable()
        return requestLock.withLock {
            setBusy(true)
            try {
                val cape = MojangCapeService.refresh()
                // A cape failure aborts here, so the skin is never recorded and no request is
                // sent.
                cape.exceptionOrNull()?.let { error ->
                    return@withLock Result.failure(
                        OutfitException(
                            "Couldn't read your Minecraft cape, so the outfit wasn't saved (" +
                                "${MojangCapeService.failureMessage(error)})."
                        )
                    )
                }

                val skin = SkinLibrary.recordCurrent().getOrElse { error ->
                    LOGGER.warn("Could not add the current Minecraft skin to the library", error)
                    return@withLock Result.failure(
                        OutfitException(
                            "Couldn't save your current skin, so the outfit wasn't saved (" +
                                "${SkinLibrary.failureMessage(error)})."
                        )
                    )
                }
                val body = buildJsonObject {
                    // A null skin or cape becomes a JSON null id rather than an omitted key.
                    put("skin_id", skin?.id)
                    put("mojang_cape_id", MojangCapeService.activeCape()?.id)
                    put("particle_color", CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid()))
                }

                val outfit = OutfitApi.send<OutfitResponse>(HttpMethod.Post, "/outfits", body)
                    .map { it.toInfo() }
                outfit.onSuccess { value ->
                    // Replace any existing entry with the same id by the new outfit
                    setOutfits(outfits.filter { it.id != value.id } + value)
                    setActiveOutfitId(value.id)
                    // The lock is already held here, so refresh without locking again
                    refreshLocked()
                }
                outfit.onFailure { error -> LOGGER.error("Failed to create an outfit", error) }
                outfit
            } finally {
                // Runs on every exit, including the early return@withLock failures and thrown
                // exceptions, so busy never stays set.
                setBusy(false)
            }
        }
    }

}
