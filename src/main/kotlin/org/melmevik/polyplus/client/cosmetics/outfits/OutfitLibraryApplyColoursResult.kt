package org.melmevik.polyplus.client.cosmetics.outfits

import kotlinx.coroutines.Job

/** Applies the outfit with the given `id` while holding its colours, reporting settling jobs to [settling]. */
private suspend fun applyColoursResult(
    id: Int,
    auras: List<Int>,
    writesColour: Boolean,
    settling: (Job?) -> Unit,
): Result<OutfitLibrary.Applied> =
    OutfitLibrary.applyHolding(id, auras, writesColour, settling)
