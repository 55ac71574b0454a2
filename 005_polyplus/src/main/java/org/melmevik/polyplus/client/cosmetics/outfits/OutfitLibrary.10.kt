/*
 * Completes an outfit switch the server has already made by updating the client's look to match.
 * Each step (saving the current look, setting the skin, setting the cape) reports its failure as a
 * message instead of stopping, so the later steps still run. At the end the messages are joined
 * into one OutfitException.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.MojangCapeService
import org.melmevik.polyplus.client.cosmetics.MojangSkinService
import org.melmevik.polyplus.client.utils.ClientPlatform

object OutfitLibrary {

    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    /**
     * changesSkin decides whether finishApply ends CosmeticService.skinChanges.
     */
    private class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        val keepLook: Boolean,
        val changesSkin: Boolean,
    )

    /**
     * Finishes applying an outfit the server has already switched to: saves the current look to it
     * if the server adopted it, then sets the Minecraft skin and cape unless the look is kept, and
     * reports whatever couldn't be done as an [OutfitException].
     */
    private suspend fun finishApply(id: Int, applied: Applied): Result<OutfitInfo> {
        val response = applied.response
        val outfit = applied.outfit
        val keepLook = applied.keepLook

        val owner = ClientPlatform.localPlayerUuid()
        // Collects one clause for each failed step. An empty list means full success.
        val problems = mutableListOf<String>()

        if (response.adopted) {
            adoptCurrentLook(outfit).onFailure { problem ->
                problems += "your current skin and cape weren't saved to it (${problem.message})"
            }
        }

        try {
            // takeIf yields null when keepLook is true, so a kept look and a response with no skin
            // both skip the skin step.
            val skin = response.skin?.toInfo()?.takeIf { !keepLook }
            if (skin != null) {
                // Only change the skin if it isn't the one already in use
                val current = MojangSkinService.activeSkin().getOrNull()
                // A failed active-skin lookup gives null, which counts as a mismatch, so the skin
                // is set rather than skipped.
                if (current == null || current.textureHash != skin.hash || current.model != skin.model) {
                    MojangSkinService.setSkin(skin.url, skin.model, owner)
                        .onSuccess { SkinLibrary.recordInBackground(true) }
                        .onFailure { problem ->
                            problems += "your Minecraft skin wasn't changed (${MojangSkinService.failureMessage(problem)})"
                        }
                }
            }
        } finally {
            // This is in finally so the skinChanges session ends even if the lookup or setSkin
            // throws.
            if (applied.changesSkin) CosmeticService.skinChanges.end()
        }

        if (!keepLook) {
            applyMojangCape(outfit.mojangCapeId).onFailure { problem ->
                problems += "your Minecraft cape wasn't changed (${MojangCapeService.failureMessage(problem)})"
            }
        }

        if (problems.isEmpty()) {
            return Result.success(outfit)
        }
        // Two failures give "Outfit applied, but X and Y."
        val message = "Outfit applied, but ${problems.joinToString(" and ")}."
        LOGGER.warn("Outfit {} applied with problems: {}", id, message)
        return Result.failure(OutfitException(message))
    }
}
