package org.melmevik.polyplus.client.gui.wardrobe

/** Runs one save call for the cosmetic [id] with [look]. */
internal suspend fun invokeSaveCall(
    call: suspend (Int, Long) -> Result<Unit>,
    id: Int,
    look: Long,
): Result<Unit> = call(id, look)
