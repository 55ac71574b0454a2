/*
 * Keeps outfits in step with the player's live Minecraft look. adoptCurrentLook reads the current
 * Mojang cape and skin and patches them onto an outfit. applyMojangCape makes the worn cape match
 * a requested one. forgetIfMissing drops an outfit locally once the server answers not found.
 * claimBackgroundAdoption limits repeated background attempts per owner and outfit, and each step
 * reports failure through a Result instead of throwing.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    /**
     * Single-flight flag for adoption; the finally block resets it, so a failed or thrown call
     * does not block later ones.
     */
    private val adopting = AtomicBoolean(false)
    /**
     * Time in milliseconds of the last allowed background adoption, keyed by owner and outfit id.
     */
    private val adoptionAttempts = ConcurrentHashMap<Pair<UUID, Int>, Long>()

    // --- snapshot adoption ---------------------------------------------------------------------

    /**
     * Stamps the live Minecraft look onto [outfit] — the skin and Mojang cape currently being
     * worn. Single-flight: a second concurrent call is dropped.
     */
    private suspend fun adoptCurrentLook(
        outfit: OutfitInfo,
        background: Boolean = false,
        wornSkinId: Int? = null,
    ): Result<Unit> {
        // A call that loses the race returns success without doing anything, so callers cannot
        // tell a dropped call from a finished one.
        if (!adopting.compareAndSet(false, true)) return Result.success(Unit)
        try {
            val refreshed = MojangCapeService.refresh()
            refreshed.onFailure {
                return Result.failure(OutfitException(MojangCapeService.failureMessage(it)))
            }
            // Only adopt a cape that was actually read from Mojang.
            if (!MojangCapeService.isLoaded()) return Result.failure(OutfitException("Couldn't read your Minecraft cape."))

            val capeId = MojangCapeService.activeCape()?.id
            // A caller-supplied skin id skips recording; otherwise the current skin is recorded
            // and its id, possibly null, is sent.
            val skinId = wornSkinId ?: run {
                val recorded = SkinLibrary.recordCurrent(background)
                recorded.onFailure {
                    LOGGER.warn("Could not add the current Minecraft skin to the library", it)
                    return Result.failure(OutfitException(SkinLibrary.failureMessage(it)))
                }
                recorded.getOrNull()?.id
            }
            val body = buildJsonObject {
                put("skin_id", skinId)
                put("mojang_cape_id", capeId)
                put("blank", false)
            }
            patch(outfit.id, body).onFailure {
                return Result.failure(OutfitException(failureMessage(it)))
            }
            return Result.success(Unit)
        } finally {
            adopting.set(false)
        }
    }

    private fun claimBackgroundAdoption(owner: UUID, id: Int): Boolean {
        val now = System.currentTimeMillis()
        val key = owner to id
        val last = adoptionAttempts[key]
        // Ten-minute window: with a last attempt at t=0, a call at 9 minutes returns false and one
        // at 10 minutes claims. Only an allowed claim updates the time, so refused calls do not
        // extend the wait.
        if (last != null && now - last < 10 * 60_000L) return false
        adoptionAttempts[key] = now
        return true
    }

    private suspend fun applyMojangCape(capeId: String?): Result<Unit> {
        val result = try {
            MojangCapeService.refresh()
            val loaded = MojangCapeService.isLoaded()
            val current = MojangCapeService.activeCape()?.id
            // A null capeId means no cape, and clear is skipped only when capes loaded and none is
            // active. A matching active cape needs no call; anything else calls select.
            when {
                capeId == null -> if (!(loaded && current == null)) MojangCapeService.clear().getOrThrow()
                loaded && current == capeId -> {}
                else -> MojangCapeService.select(capeId).getOrThrow()
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onFailure {
            // Don't swallow cancellation of the calling coroutine.
            if (it is CancellationException) currentCoroutineContext().ensureActive()
        }
        return result
    }

    private fun forgetIfMissing(id: Int, error: Throwable) {
        val status = (error as? ClientRequestException)?.response?.status
        // Only a 404 from the HTTP client counts as missing; any other error leaves local state
        // untouched.
        if (status != HttpStatusCode.NotFound) return
        // The outfit is gone server-side, so drop it locally too.
        outfits = outfits.filterNot { it.id == id }
        if (activeOutfitId == id) activeOutfitId = null
    }

}
