/*
 * Handles per-tick cosmetic upkeep: a pending asset reset, settling the trim timer on the tick the
 * config preview closes, and trimming assets when the timer fires.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusClient

object CosmeticTrimTickHandler : EventHandler<TickEvent.End>() {

    override fun handle(event: TickEvent.End): Boolean {
        if (CosmeticSync.assetResetPending) {
            // The flag is cleared first, so one request triggers exactly one reset and refresh.
            CosmeticSync.assetResetPending = false
            CosmeticAssetCache.reset()
            PolyPlusClient.refreshCosmetics()
        }

        // Settle the trim timer when the config preview has just closed
        val configUiOpen = CosmeticSync.previewUiOpen()
        if (CosmeticSync.configUiWasOpen && !configUiOpen) CosmeticSync.trimTimer.settle()
        // Kept for the next tick, so settle fires only on the open-to-closed transition.
        CosmeticSync.configUiWasOpen = configUiOpen

        if (CosmeticSync.trimTimer.tick()) CosmeticSync.trimAssets()
        return false
    }

    override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java

}
