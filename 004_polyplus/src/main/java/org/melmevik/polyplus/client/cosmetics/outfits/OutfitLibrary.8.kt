package org.melmevik.polyplus.client.cosmetics.outfits

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.http.HttpMethod

object OutfitLibrary {

    internal val LOGGER = LogManager.getLogger("polyplus/outfits")

    /**
     * Apply a saved outfit. The polyplus backend swaps it in as current and returns the resulting outfit and skin.
     * We then re-apply the Mojang skin (if the skin actually changed) and re-fetch cosmetics to reflect the swap locally.
     */
    private suspend fun applyLocked(id: Int): Result<OutfitInfo> {
        val owner = ClientPlatform.localPlayerUuid()
        // On failure nothing local has changed yet, so returning early leaves the library as it
        // was.
        val response = OutfitApi.send<ApplyOutfitResponse>(HttpMethod.Post, "/outfits/$id/apply")
            .onFailure { e ->
                LOGGER.error("Failed to apply outfit {}", id, e)
                // drop the outfit from the local library if the server no longer has it
                forgetIfMissing(id, e)
            }.getOrElse { return Result.failure(it) }
        // the server already promoted the outfit to current; mirror that in the local library.
        val info = response.outfit.toInfo()
        replace(info)
        // mark it as the active outfit.
        setActiveOutfitId(info.id)
        // remember the outfit's skin in the skin library.
        response.skin?.let { SkinLibrary.remember(it.toInfo()) }

        // Mojang-side failures don't stop the apply. They are collected here, and the result
        // becomes a failure even though the server and local library already switched outfits.
        val problems = mutableListOf<String>()
        if (response.adopted) {
            adoptCurrentLook(info).onFailure { e ->
                problems += "your current skin and cape weren't saved to it (${e.message})"
            }
        }
        // an adopted or blank outfit leaves the Mojang skin and cape untouched.
        val neutral = response.adopted || info.blank
        val skin = response.skin?.toInfo()?.takeIf { !neutral }
        if (skin != null) {
            val active = MojangSkinService.activeSkin().getOrNull()
            // A failed lookup of the active skin counts as a mismatch, so the skin is uploaded
            // anyway; a matching hash and model skip the upload.
            if (active == null || active.textureHash != skin.hash || active.model != skin.model) {
                MojangSkinService.setSkin(skin.url, skin.model, owner).onSuccess {
                    // record the now-active outfit skin into the skins library
                    SkinLibrary.recordInBackground(true)
                }.onFailure { e ->
                    problems += "your Minecraft skin wasn't changed (${MojangSkinService.failureMessage(e)})"
                }
            }
        }
        if (!neutral) {
            applyMojangCape(info.mojangCapeId).onFailure { e ->
                problems += "your Minecraft cape wasn't changed (${MojangCapeService.failureMessage(e)})"
            }
        }
        // A failed resync is only logged. It never adds to problems, so it can't turn the result
        // into a failure.
        CosmeticService.syncLocalActive().onFailure { e ->
            LOGGER.warn("Failed to resync cosmetics after applying outfit {}", id, e)
        }
        // point the particle emitter at the outfit's colour, or clear it if the outfit has none.
        val uuid = ClientPlatform.localPlayerUuid()
        // Read here so the main-thread block uses this value, not a later one.
        val particleColor = info.particleColor
        ClientPlatform.runOnMain {
            if (particleColor != null) CosmeticCatalog.setParticleColor(uuid, particleColor)
            else CosmeticCatalog.clearParticleColor(uuid)
        }
        if (problems.isEmpty()) return Result.success(info)
        // For example, two problems give "Outfit applied, but A and B."
        val message = "Outfit applied, but ${problems.joinToString(" and ")}."
        LOGGER.warn("Outfit {} applied with problems: {}", id, message)
        return Result.failure(OutfitException(message))
    }

}
