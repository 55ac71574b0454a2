package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object SkinLibrary {

    // ── Actions ─────────────────────────────────────────────────────────────

    /**
     * Applies the skin to the player and makes it the active outfit's skin.
     *
     * The Mojang change comes first: if it fails, nothing else is touched. The
     * outfit update that follows only runs once the skin has changed, so its
     * failure is reported as a failure to update the outfit, never as a failure
     * to change the skin.
     */
    suspend fun wear(id: Int): Result<Unit> {
        if (!OutfitApi.allowed()) return unavailable()
        val skin = getSkins().firstOrNull { it.id == id }
            ?: return Result.failure(OutfitException("That skin is no longer in your library."))
        val uuid = ClientPlatform.localPlayerUuid()

        // The busy flag is cleared in finally, so the early return from onFailure and any thrown
        // exception still reset it.
        setBusy(true)
        try {
            MojangSkinService.setSkin(skin.url, skin.model, uuid)
                .onFailure { return Result.failure(mojangFailure(it)) }

            // Skin changed — refresh locally right away.
            setWornHash(uuid to skin.hash)

            // A failure here does not undo the skin change; it only changes the result reported
            // below.
            val patched = OutfitLibrary.onSkinWorn(id)

            // This runs whenever the Mojang change succeeded, even if the outfit update failed.
            recordInBackground(true)

            return if (patched.isSuccess) {
                Result.success(Unit)
            } else {
                Result.failure(OutfitException("Your skin changed, but the active outfit couldn't be updated."))
            }
        } finally {
            setBusy(false)
        }
    }

    /** Renames the skin in the library. */
    suspend fun rename(id: Int, name: String): Result<PlayerSkinInfo> {
        val trimmed = name.trim()
        // Whitespace-only names are rejected before any request, and the trimmed name is what gets
        // stored.
        if (trimmed.isEmpty()) return Result.failure(OutfitException("Give the skin a name."))
        return patch(id, buildJsonObject { put("name", trimmed) })
    }

    suspend fun setFavorite(id: Int, favorite: Boolean): Result<PlayerSkinInfo> =
        patch(id, buildJsonObject { put("favorite", favorite) })

    /**
     * Changes the steve/alex model.
     *
     * If the player is currently wearing this skin, it is applied again with the
     * new model.
     */
    suspend fun setModel(id: Int, model: SkinModel): Result<PlayerSkinInfo> {
        // Checked before the patch, so the re-apply decision reflects the skin worn when the call
        // started.
        val wearing = wornSkinId() == id
        val uuid = ClientPlatform.localPlayerUuid()

        val updated = patch(id, buildJsonObject { put("model", model.serializedName) })
            .getOrElse { return Result.failure(it) }
        // When the skin isn't worn, Mojang is never called and the busy flag is never set.
        if (!wearing) return Result.success(updated)

        setBusy(true)
        try {
            MojangSkinService.setSkin(updated.url, updated.model, uuid).onFailure {
                return Result.failure(
                    OutfitException(
                        "${updated.name} was updated, but your Minecraft skin wasn't changed " +
                                "(${MojangSkinService.failureMessage(it)})."
                    )
                )
            }
            recordInBackground(true)
            return Result.success(updated)
        } finally {
            setBusy(false)
        }
    }
}
