package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID

import org.melmevik.polyplus.client.cosmetics.colors.SavedColors

/** True only when every captured cosmetic's revert succeeded. */
internal suspend fun restoreAllSucceeded(
    saved: List<Int>,
    ids: List<Int>,
    before: Map<Int, SavedColors>,
    account: UUID,
    look: Long,
): Boolean = restoreAllSavedColours(saved, ids, before, account, look).all { it.isSuccess }
