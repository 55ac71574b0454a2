/*
 * Applies a saved outfit on the server and brings local cosmetic state in line with the result.
 * applyHolding snapshots the particle colour, the colour-pick counter and the saved colours of the
 * given auras before posting the apply. From the response it decides whether the wearer's look was
 * kept or replaced, and it passes any aura recolouring to the caller through the settling
 * callback. It then writes the particle colour on the main thread, records the outfit as active
 * and asks CosmeticService to confirm the loadout it expects.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.Job
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.outfitResultChangesLook
import org.melmevik.polyplus.client.cosmetics.outfitLoadout
import org.melmevik.polyplus.client.gui.wardrobe.applyOutfitAura
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.http.HttpMethod

object OutfitLibrary {
    private val LOGGER = LogManager.getLogger("polyplus/outfits")

    /**
     * changesSkin is never true together with keepLook, because applyHolding sets it only when the
     * look was not kept and the response carries a skin.
     */
    class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        /** True when the server adopted the wearer's look or the outfit is blank. */
        val keepLook: Boolean,
        /** True when the outfit brings a skin, which starts a skin change. */
        val changesSkin: Boolean,
    )

    /**
     * Applies outfit [id] on the server. The saved colours of [auras] are snapshotted before the
     * apply, and when [writesColour] is set they are marked as changed up front. [settling]
     * receives the job that recolours the outfit's aura when the apply changes the look.
     * Failures are logged and returned as a failed [Result].
     */
    private suspend fun applyHolding(
        id: Int,
        auras: List<Int>,
        writesColour: Boolean,
        settling: (Job) -> Unit,
    ): Result<Applied> {
        val owner = ClientPlatform.localPlayerUuid()
        // The particle colour and pick counter live when the apply began.
        val colorBefore = CosmeticCatalog.confirmedParticleColor(owner)
        val choice = ColourSaves.particleChoices.seen()

        // Each aura's saved colours, taken before the apply touches anything.
        val aurasBefore = auras.associateWith(CosmeticColors::saved)

        // This marking happens before the request, so it stays in place even when the apply fails.
        if (writesColour) CosmeticColors.lookChanged(auras)

        // On failure, getOrElse returns early, so none of the state changes below run.
        val response = OutfitApi.send<ApplyOutfitResponse>(HttpMethod.Post, "/outfits/$id/apply")
            .onFailure {
                LOGGER.error("Failed to apply outfit {}", id, it)
                forgetIfMissing(id, it)
            }
            .getOrElse { return Result.failure(it) }
        val outfit = response.outfit.toInfo()
        // When the look is kept, the aura is read from the wearer's current equipment rather than
        // from the outfit.
        val keepLook = response.adopted || outfit.blank
        // The outfit's particle colour only counts when the wearer hasn't picked one since the
        // apply began.
        val fresh = !ColourSaves.particleChoices.since(choice)
        // If the wearer picked a colour after the apply began, the result is false without
        // consulting outfitResultChangesLook.
        val changesLook = fresh &&
                outfitResultChangesLook(keepLook, outfit.particleColor, colorBefore)
        val aura = if (keepLook) CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]
        else outfit.equipped[BodySlot.Aura]
        if (writesColour || changesLook) {
            // For example, auras [3] with outfit aura 5 marks [3, 5].
            CosmeticColors.lookChanged(auras + listOfNotNull(aura))
        }
        if (aura != null && changesLook) {
            // aurasBefore holds no entry, and gives null, when the outfit's aura was not among the
            // auras passed in.
            settling(applyOutfitAura(aura, outfit.particleColor, aurasBefore[aura]))
        }
        // The particle colour is written on the main thread, unless the wearer picked one in
        // the meantime.
        val color = outfit.particleColor
        ClientPlatform.runOnMain {
            // This check is repeated because the wearer can pick a colour between the response
            // arriving and this task running.
            if (ColourSaves.particleChoices.since(choice)) return@runOnMain
            ColourSaves.particleChoices.made()
            if (color != null) CosmeticCatalog.setParticleColor(owner, color)
            else CosmeticCatalog.clearParticleColor(owner)
        }

        // The outfit is stored and marked active only after a successful apply.
        replace(outfit)
        activeOutfitId = outfit.id
        response.skin?.let { SkinLibrary.remember(it.toInfo()) }

        // The loadout the resync should confirm: the server's own when the look was kept,
        // otherwise the outfit's pieces, but only if none of them had to be dropped.
        val expected = if (keepLook) {
            CosmeticCatalog.serverEquipment()
        } else {
            val pieces = outfit.equipped.filterKeys { it != BodySlot.Unknown }
            val kept = outfitLoadout(
                pieces,
                CosmeticCatalog.ownedCosmeticIds(),
            ) { cosmeticId, slot -> CosmeticCatalog.applyCosmetic(cosmeticId, slot) }
            // If any piece was dropped, expected is null. For example, with pieces {Hat=1, Aura=5}
            // and cosmetic 5 not owned, kept lacks Aura and the result is null.
            kept.takeIf { it == pieces }
        }
        // A failed resync is only logged, and the apply is still returned as a success.
        CosmeticService.confirmLocalActive(expected)
            .onFailure { LOGGER.warn("Failed to resync cosmetics after applying outfit {}", id, it) }

        val changesSkin = !keepLook && response.skin != null

        if (changesSkin) CosmeticService.skinChanges.begin()
        return Result.success(Applied(response, outfit, keepLook, changesSkin))
    }

}
