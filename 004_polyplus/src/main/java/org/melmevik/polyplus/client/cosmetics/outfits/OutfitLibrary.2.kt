/*
 * Creates a saved outfit from what the player currently wears and keeps the in-memory outfit list
 * in step. createFromCurrent first checks the API is allowed. Then, under requestLock, it marks
 * the library busy, refreshes the Mojang cape, records the current skin, and posts their ids with
 * the particle color to /outfits. A success replaces any same-id entry, makes the new outfit
 * active and refreshes while still holding the lock.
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

/**
 * In-memory store of the user's outfits.
 */
object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    /**
     * Serializes outfit requests; kotlinx Mutex is not reentrant, so code run while holding it
     * must not take it again.
     */
    private val requestLock = Mutex()

    /**
     * Snapshots the player's current skin, cape and particle color as a new outfit, saves it, and
     * refreshes the library.
     */
    suspend fun createFromCurrent(): Result<OutfitInfo> {
        if (!OutfitApi.allowed()) return unavailable()
        return requestLock.withLock {
            // Busy is cleared in the finally block, so early returns from the cape or skin steps
            // still reset it.
            setBusy(true)
            try {
                val capeRefresh = MojangCapeService.refresh()
                if (capeRefresh.isFailure) {
                    val error = capeRefresh.exceptionOrNull()!!
                    return@withLock Result.failure<OutfitInfo>(
                        OutfitException(
                            "Couldn't read your Minecraft cape, so the outfit wasn't saved (" +
                                MojangCapeService.failureMessage(error) + ").",
                        ),
                    )
                }

                // Make sure the current skin is in the library, then use its id.
                val addedSkin = SkinLibrary.recordCurrent()
                if (addedSkin.isFailure) {
                    val error = addedSkin.exceptionOrNull()!!
                    LOGGER.warn("Could not add the current Minecraft skin to the library", error)
                    return@withLock Result.failure<OutfitInfo>(
                        OutfitException(
                            "Couldn't save your current skin, so the outfit wasn't saved (" +
                                SkinLibrary.failureMessage(error) + ").",
                        ),
                    )
                }
                val skinId = addedSkin.getOrNull()?.id
                val capeId = MojangCapeService.activeCape()?.id
                val particleColor = CosmeticCatalog.getParticleColor(ClientPlatform.localPlayerUuid())

                val result = OutfitApi.send<OutfitResponse>(
                    HttpMethod.Post,
                    "/outfits",
                    buildJsonObject {
                        // A null id goes out as JSON null rather than being omitted.
                        put("skin_id", skinId)
                        put("mojang_cape_id", capeId)
                        put("particle_color", particleColor)
                    },
                ).map { it.toInfo() }
                if (result.isSuccess) {
                    val created = result.getOrThrow()
                    // Example: list [a, b] and created b gives [a, b'], so a repeated id never
                    // duplicates and the new outfit lands last.
                    setOutfits((outfits.filterNot { it.id == created.id }) + created)
                    setActiveOutfitId(created.id)
                    refreshLocked()
                }
                // onFailure returns result itself, which becomes the value of the try block and of
                // withLock.
                result.onFailure {
                    LOGGER.error("Failed to create an outfit", it)
                }
            } finally {
                setBusy(false)
            }
        }
    }
}
