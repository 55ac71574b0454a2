package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID

import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors
import org.melmevik.polyplus.client.cosmetics.colors.SavedColors

/** Reverts one cosmetic's colours to its captured [before] state. */
internal suspend fun restoreSavedColours(
    ids: List<Int>,
    index: Int,
    before: Map<Int, SavedColors>,
    account: UUID,
    look: Long,
): Result<Unit> = CosmeticColors.restore(ids[index], before.getValue(ids[index]), account, look)
