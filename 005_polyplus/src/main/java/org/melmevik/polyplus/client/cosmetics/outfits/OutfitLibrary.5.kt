/*
 * Keeps the player's active outfit in step with changes to their own look: cape, equipped items,
 * particle colour and worn skin. Equip and particle edits are applied locally by passing a
 * modified copy to replace. Skin changes first refresh, then either adopt the current look into a
 * blank outfit or PATCH its skin_id. The applying flag mutes all of these reactions while an
 * outfit is being applied. requestLock keeps adoption from overlapping other outfit requests.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object OutfitLibrary {

    internal val LOGGER: Logger = LogManager.getLogger("polyplus/outfits")

    /**
     * Held by adoptLive, so its requests cannot interleave with other code that takes the same
     * lock.
     */
    internal val requestLock = Mutex()

    /**
     * Volatile so a write on one thread is seen by readers on others, such as coroutines launched
     * on SCOPE.
     */
    @Volatile
    private var applying = false

    /**
     * Maps a failed outfit request into a user-facing message.
     */
    fun failureMessage(error: Throwable): String =
        OutfitApi.failureMessage(
            error,
            "That outfit no longer exists.",
            "You've reached the limit of $limit outfits. Delete one to make room.",
            "PolyPlus couldn't save that outfit.",
        )

    internal fun activeOutfit(): OutfitInfo? {
        // Yields null both when no outfit is active and when the active id is missing from the
        // list.
        val id = activeOutfitId ?: return null
        return outfits.firstOrNull { it.id == id }
    }

    // --- reactions to the player's own look changing ---

    /**
     * Reacts to the player's Mojang cape changing, unless an outfit is being applied or outfits
     * aren't allowed.
     */
    internal fun onMojangCapeChanged(capeId: String?) {
        if (applying || !OutfitApi.allowed()) return
        // Launched so the caller returns without waiting for syncMojangCape.
        PolyPlusClient.SCOPE.launch { syncMojangCape(capeId) }
    }

    /**
     * Writes a local equip change through to the active outfit. This touches only `equipped`;
     * it never re-applies the look.
     */
    internal fun onEquipped(changes: Map<BodySlot, Int>) {
        val outfit = activeOutfit() ?: return
        val next = outfitEquipment(outfit.equipped, changes)
        // Skips replace when merging changes leaves the equipment equal, such as re-equipping the
        // same item in a slot.
        if (next != outfit.equipped) {
            replace(outfit.copy(equipped = next))
        }
    }

    /** Records a particle colour change on the active outfit. */
    internal fun onParticleColorChanged(color: Int?) {
        val outfit = activeOutfit() ?: return
        if (outfit.particleColor != color) {
            replace(outfit.copy(particleColor = color))
        }
    }

    /**
     * Changing the worn skin writes through to the active outfit so applying that outfit later can
     * return you to this skin. A blank outfit adopts the current look instead.
     */
    internal suspend fun onSkinWorn(skinId: Int): Result<Unit> {
        // A null target counts as success, so callers see no error when syncing is off.
        val outfit = liveSyncTarget() ?: return Result.success(Unit)
        if (outfit.blank) {
            // A failed adoption is only logged, and the method still reports success.
            adoptLive(outfit, skinId).exceptionOrNull()?.let {
                LOGGER.debug("Could not adopt the current look into outfit {}: {}", outfit.id, it.message)
            }
            return Result.success(Unit)
        }
        // Skip the PATCH when the outfit already has this skin.
        if (outfit.skinId == skinId) return Result.success(Unit)
        return patch(outfit.id, buildJsonObject { put("skin_id", skinId) }).map {}
    }

    /**
     * A deleted skin can sit on no outfit, so clear it from every local outfit that used it.
     */
    internal fun onSkinDeleted(skinId: Int) {
        // Changes only the local list and sends no request.
        outfits = outfits.map { if (it.skinId == skinId) it.copy(skinId = null) else it }
    }

    /**
     * Returns the active outfit for live edits, or null while an outfit is being applied, outfits
     * aren't allowed, the library isn't loaded or the refresh fails.
     */
    private suspend fun liveSyncTarget(): OutfitInfo? {
        if (applying || !OutfitApi.allowed() || state !is LibraryState.Loaded) return null
        // applying is checked again because refresh suspends, and an apply may have started in the
        // meantime.
        if (refresh().isFailure || applying) return null
        return activeOutfit()
    }

    /** Inside the request lock so it can't land on top of an in-flight outfit operation. */
    private suspend fun adoptLive(target: OutfitInfo, wornSkinId: Int? = null): Result<Unit> =
        requestLock.withLock {
            // Re-reads the active outfit under the lock and does nothing if a different outfit
            // became active since target was chosen.
            val outfit = activeOutfit()?.takeIf { it.id == target.id } ?: return@withLock Result.success(Unit)
            if (outfit.blank) return@withLock adoptCurrentLook(outfit, wornSkinId = wornSkinId)

            // For example, an outfit with skinId 3 and a worn skin of 5 gets a PATCH setting
            // skin_id to 5. A null wornSkinId sends nothing.
            if (wornSkinId != null && outfit.skinId != wornSkinId) {
                return@withLock patch(outfit.id, buildJsonObject { put("skin_id", wornSkinId) }).map {}
            }
            Result.success(Unit)
        }

}
