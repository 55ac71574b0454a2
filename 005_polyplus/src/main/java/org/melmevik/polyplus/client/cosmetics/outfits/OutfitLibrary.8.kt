/*
 * Applies a stored outfit while keeping its aura particle colour consistent with colour saves
 * still in progress. The outfit is looked up by id, then the aura and colour it will leave worn
 * are worked out, and a colour save is reserved through ColourSaves, failing early if one is
 * pending; holdUntilSettled then runs the apply alongside that hold.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.colors.ColourSaves
import org.melmevik.polyplus.client.cosmetics.colors.holdUntilSettled
import org.melmevik.polyplus.client.cosmetics.colors.outfitWritesColour
import org.melmevik.polyplus.client.network.http.responses.BodySlot

object OutfitLibrary {

    /**
     * The applied [response], the resolved [outfit], and whether the apply
     * keeps the current look (`keepLook`) or changes the skin (`changesSkin`).
     */
    internal class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        val keepLook: Boolean,
        val changesSkin: Boolean
    )

    /**
     * Reserves a colour save for the outfit's aura and applies the outfit
     * once the hold has settled. Fails while colours are still saving.
     */
    private suspend fun applyColours(id: Int): Result<Applied> {
        /**
         * An unknown id leaves target null, so every value derived from it below is null too.
         */
        val target = outfits.firstOrNull { it.id == id }
        /**
         * Read before the apply so a blank outfit can keep this aura.
         */
        val wornAura = CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]

        // The aura this outfit will put on: the blank entry keeps what is worn
        // now, every other outfit its recorded equips.
        val nextAura = if (target?.blank == true) wornAura else target?.equipped?.get(BodySlot.Aura)
        val nextColour = target?.particleColor
        val writesColour = outfitWritesColour(target?.blank, nextColour)

        // Reserve the colour save, or fail the apply if colours are still saving.
        val hold = ColourSaves.reserveOutfit(nextAura, writesColour)
            ?: return Result.failure(OutfitException("Your colors are still saving. Try again in a moment."))

        // Every aura involved: worn now, next, and the outfit's own.
        val auras = listOfNotNull(wornAura, nextAura, target?.equipped?.get(BodySlot.Aura)).distinct()
        /**
         * The apply gets the same writesColour decision used for the reservation, so both sides
         * agree on whether a colour is written.
         */
        return holdUntilSettled({ applyColoursHold(hold) }, { applyColoursRun(id, auras, writesColour) })
    }
}
