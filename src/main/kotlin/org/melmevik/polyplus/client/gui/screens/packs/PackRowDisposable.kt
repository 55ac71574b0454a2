/*
 * Tells the drag state to forget a row when the Compose effect that registered the row is
 * disposed.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.DisposableEffectResult

internal class PackRowDisposable(
    private val drag: PackDragState,
    private val side: PackSide,
    private val item: PackItem,
) : DisposableEffectResult {
    /**
     * Passes the side and item id, so only the entry for this row is removed.
     */
    override fun dispose() = drag.forget(side, item.id)
}
