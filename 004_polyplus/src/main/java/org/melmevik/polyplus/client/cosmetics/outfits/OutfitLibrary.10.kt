package org.melmevik.polyplus.client.cosmetics.outfits

class OutfitLibrary {

    /** Replace the outfit with the same id, keeping its position, or append it if it is new. */
    private fun replace(outfit: OutfitInfo) {
        // Read once so the check and the rebuild see the same list.
        val list = outfits
        val exists = list.any { it.id == outfit.id }
        // Every entry with a matching id is swapped in place, keeping the order; an unseen id goes
        // last.
        outfits = if (exists) list.map { if (it.id == outfit.id) outfit else it } else list + outfit
    }

    /** Marks the library unavailable until the privacy terms are accepted. */
    private fun <T> unavailable(): Result<T> {
        state = LibraryState.Unavailable(
            "Outfits need the Terms of Service and Privacy Policy. Accept them under Privacy in the PolyPlus settings."
        )
        return OutfitApi.privacyFailure()
    }
}
