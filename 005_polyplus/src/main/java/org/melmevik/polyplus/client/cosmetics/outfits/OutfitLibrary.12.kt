/*
 * Holds the library's outfit list and availability state: outfits are upserted by id into a
 * freshly assigned list, a privacy refusal sets the state to unavailable, and slot checks rely on
 * the cosmetic catalog.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.network.http.responses.BodySlot

class OutfitLibrary {
    /**
     * What a single apply did.
     */
    private class Applied(
        val response: ApplyOutfitResponse,
        val outfit: OutfitInfo,
        val keepLook: Boolean,
        val changesSkin: Boolean,
    )

    /**
     * Replaces the entry with the same id in place, keeping list order, or appends the outfit when
     * no entry has that id.
     */
    private fun replace(outfit: OutfitInfo) {
        val current = outfits
        outfits = if (current.any { it.id == outfit.id }) {
            current.map { if (it.id == outfit.id) outfit else it }
        } else {
            current + outfit
        }
    }

    /**
     * Marks the library unavailable until the Terms of Service and Privacy Policy are accepted,
     * and returns the privacy failure.
     */
    private fun <T> unavailable(): Result<T> {
        state = LibraryState.Unavailable("Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings.")
        return OutfitApi.privacyFailure()
    }

    /**
     * An unknown cosmetic id gives false, since a null definition never equals true.
     */
    private fun cosmeticAllowsSlot(cosmeticId: Int, slot: BodySlot): Boolean =
        CosmeticCatalog.getCosmeticDefinition(cosmeticId)?.allowsSlot(slot) == true

}
