/*
 * Delegates to CosmeticColors.deactivate, reordering the arguments to id, account, seen, and
 * returns its Result unchanged.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import java.util.UUID
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticColors

suspend fun useDesignedColoursItem(id: Int, seen: Long, account: UUID): Result<Unit> =
    CosmeticColors.deactivate(id, account, seen)
