package org.melmevik.polyplus.client.cosmetics.outfits

/** Applies the outfit with the given `id` through the library's queue. */
private suspend fun applyQueuedResult(id: Int): Result<OutfitLibrary.Applied> =
    OutfitLibrary.applyQueued(id)
