package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OutfitLibrary {

    private val LOGGER = LogManager.getLogger("polyplus/outfits")
    private val requestLock = Mutex()

    /**
     * Read from background coroutines as well as the calling thread, so writes must be visible
     * across threads.
     */
    @Volatile
    private var applying = false

    fun failureMessage(error: Throwable): String = OutfitApi.failureMessage(
        error,
        notFound = "That outfit no longer exists.",
        limitReached = "You've reached the limit of $limit outfits. Delete one to make room.",
        otherwise = "PolyPlus couldn't save that outfit.",
    )

    internal fun activeOutfit(): OutfitInfo? {
        // Null both when no outfit is active and when the active id is missing from the cached
        // list.
        val activeId = activeOutfitId ?: return null
        return outfits.firstOrNull { it.id == activeId }
    }

    /**
     * Mojang changed our cape; handled in the background unless an outfit is being applied or
     * access isn't allowed.
     */
    internal fun onMojangCapeChanged(capeId: String?) {
        if (applying || !OutfitApi.allowed()) return
        PolyPlusClient.SCOPE.launch {
            if (applying) return@launch
        }
    }

    /** The particle colour changed locally; mirror it onto the active outfit. */
    internal fun onParticleColorChanged(color: Int?) {
        val active = activeOutfit() ?: return
        if (active.particleColor != color) replace(active.copy(particleColor = color))
    }

    /**
     * The player wore [skinId]. Two cases for the active outfit:
     *
     * - Blank folder: adopt the whole current appearance via [adoptLive]; a failure is only logged.
     * - Saved folder: just swap in the new skin and leave the rest of the recipe alone.
     */
    internal suspend fun onSkinWorn(skinId: Int): Result<Unit> {
        val target = liveSyncTarget() ?: return Result.success(Unit)

        if (target.blank) {
            // Adoption failures are only logged, so the caller still gets success for a blank
            // outfit.
            adoptLive(target, skinId).onFailure { LOGGER.debug("Could not adopt the current look into outfit {}: {}", target.id, it.message) }
            return Result.success(Unit)
        }

        val current = target.skinId
        // A null saved skin never matches, so wearing any skin onto such an outfit sends a patch.
        if (current != null && current == skinId) return Result.success(Unit)

        // The patched outfit is dropped; callers only learn whether the request succeeded.
        return patch(target.id, buildJsonObject { put("skin_id", skinId) }).map { }
    }

    /**
     * A skin was deleted: drop it from every cached outfit.
     */
    internal fun onSkinDeleted(skinId: Int) {
        // Only the local cache changes here; no request is sent.
        outfits = outfits.map { if (it.skinId == skinId) it.copy(skinId = null) else it }
    }

    /**
     * Gates a live-sync callback: returns `null` while an outfit is being applied, when access isn't
     * allowed or when the library isn't loaded yet; otherwise refreshes the library and returns the
     * active outfit. A failed refresh also yields `null`.
     */
    private suspend fun liveSyncTarget(): OutfitInfo? {
        if (applying || !OutfitApi.allowed() || state !is LibraryState.Loaded) return null
        if (refresh().isFailure) return null
        // Refreshing suspends, so an outfit may have started applying meanwhile; check again
        // before touching the active outfit.
        if (applying) return null
        return activeOutfit()
    }

    /**
     * Adopts the live look onto [target] when it is still the active outfit, else does nothing: a blank
     * active outfit takes the whole current look via [adoptCurrentLook]; a saved one gets [wornSkinId]
     * patched in when it differs from the saved skin. The active outfit is re-read under the request lock.
     */
    private suspend fun adoptLive(target: OutfitInfo, wornSkinId: Int? = null): Result<Unit> = requestLock.withLock {
        val active = activeOutfit() ?: return@withLock Result.success(Unit)
        // The active outfit may have changed while waiting for the lock, so a stale target is
        // ignored rather than overwritten.
        if (active.id != target.id) return@withLock Result.success(Unit)

        if (active.blank) return@withLock adoptCurrentLook(active, wornSkinId = wornSkinId)

        // Nothing to do when no skin was worn or the worn skin already matches the saved one.
        val newSkin = wornSkinId ?: return@withLock Result.success(Unit)
        if (active.skinId == newSkin) return@withLock Result.success(Unit)
        return@withLock patch(active.id, buildJsonObject { put("skin_id", newSkin) }).map { }
    }
}
