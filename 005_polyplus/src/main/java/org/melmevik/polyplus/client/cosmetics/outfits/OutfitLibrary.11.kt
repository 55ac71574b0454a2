/*
 * Keeps outfits in step with what the player wears in Minecraft. It reads the active Mojang cape
 * and current skin and patches an outfit with them, or pushes a cape id back to the account. An
 * atomic flag lets only one adoption run at a time and is always reset in finally. A per-owner,
 * per-outfit timestamp map throttles background adoptions. Failures come back as Result values
 * holding OutfitException messages, and a 404 drops the outfit from the cached list and clears it
 * if active.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    private val adopting = AtomicBoolean(false)

    /**
     * For each owner and outfit id, the last time a background adoption was
     * attempted. Adoption re-runs at most once per pair per [ADOPT_INTERVAL_MS].
     */
    private val adoptionAttempts = ConcurrentHashMap<Pair<UUID, Int>, Long>()

    /**
     * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
     */
    private const val ADOPT_INTERVAL_MS = 10L * 60 * 1000

    /**
     * Sets [outfit]'s skin and Mojang cape to what the player currently wears.
     * When [wornSkinId] is null, the current skin is first recorded in the
     * skin library and its id is used.
     *
     * Only one adoption runs at a time: a call made while another is already
     * in flight returns success without doing anything.
     */
    private suspend fun adoptCurrentLook(
        outfit: OutfitInfo,
        background: Boolean = false,
        wornSkinId: Int? = null,
    ): Result<Unit> {
        // compareAndSet moves false to true atomically, so only one of two concurrent callers
        // proceeds. The caller that loses gets success with nothing changed.
        if (!adopting.compareAndSet(false, true)) return Result.success(Unit)
        try {
            MojangCapeService.refresh().onFailure {
                return Result.failure(OutfitException(MojangCapeService.failureMessage(it)))
            }
            // A refresh can succeed while the service is still not loaded, so the cape is only
            // read once loading is confirmed.
            if (!MojangCapeService.isLoaded) {
                return Result.failure(OutfitException("Couldn't read your Minecraft cape."))
            }
            val cape = MojangCapeService.activeCape()?.id

            // A recorded skin can come back null, and skin_id is then sent as null. The return
            // inside onFailure leaves adoptCurrentLook itself, and the finally block still runs.
            val skinId = wornSkinId ?: SkinLibrary.recordCurrent(background)
                .fold(
                    onSuccess = { it?.id },
                    onFailure = {
                        // Log the skin record failure before reporting it.
                        LOGGER.warn("Could not add the current Minecraft skin to the library", it)
                        return Result.failure(OutfitException(SkinLibrary.failureMessage(it)))
                    },
                )

            val body = buildJsonObject {
                put("skin_id", skinId)
                put("mojang_cape_id", cape)
                put("blank", false)
            }
            patch(outfit.id, body).onFailure {
                return Result.failure(OutfitException(failureMessage(it)))
            }
        } finally {
            // This runs on every exit path, including the early returns inside lambdas, so the
            // flag never stays true after a call.
            adopting.set(false)
        }

        return Result.success(Unit)
    }

    /**
     * Returns whether a background adoption for this owner/outfit pair may run
     * now, recording the attempt time if so. Each pair is allowed at most once
     * per [ADOPT_INTERVAL_MS].
     */
    private fun claimBackgroundAdoption(owner: UUID, id: Int): Boolean {
        val now = System.currentTimeMillis()
        val key = owner to id
        val last = adoptionAttempts[key]
        // With an attempt at 0 ms, a retry at 300,000 ms gives 300,000 < 600,000 and is refused. A
        // retry at 600,000 ms is allowed and resets the time.
        if (last != null && now - last < ADOPT_INTERVAL_MS) return false
        adoptionAttempts[key] = now
        return true
    }

    /**
     * Makes the account's active Mojang cape match [capeId], clearing it when
     * [capeId] is null. Nothing is sent if the loaded cape already matches.
     */
    private suspend fun applyMojangCape(capeId: String?): Result<Unit> = try {
        // The refresh result is ignored. If the service is not loaded, alreadyActive is false and
        // the clear or select is sent anyway.
        MojangCapeService.refresh()
        val alreadyActive = MojangCapeService.isLoaded &&
            MojangCapeService.activeCape()?.id == capeId
        if (!alreadyActive) {
            if (capeId == null) MojangCapeService.clear().getOrThrow()
            else MojangCapeService.select(capeId).getOrThrow()
        }
        Result.success(Unit)
    } catch (e: Throwable) {
        // ensureActive rethrows when this coroutine was cancelled, so cancellation propagates
        // instead of becoming a failed Result.
        if (e is CancellationException) currentCoroutineContext().ensureActive()
        Result.failure(e)
    }

    private fun forgetIfMissing(id: Int, error: Throwable) {
        // Only a ClientRequestException with status 404 changes the cache. Other statuses and
        // other exception types return early.
        val status = (error as? ClientRequestException)?.response?.status ?: return
        if (status != HttpStatusCode.NotFound) return
        outfits = outfits.filter { it.id != id }
        if (activeOutfitId == id) activeOutfitId = null
    }

}
