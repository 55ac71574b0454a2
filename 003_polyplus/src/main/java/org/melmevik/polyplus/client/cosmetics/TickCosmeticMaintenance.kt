package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusClient

/** Two concerns, one tick: a pending asset reset is applied, and the trim countdown runs down until
 *  unused assets are trimmed. */
internal class TickCosmeticMaintenance : EventHandler<TickEvent.End>() {
    override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java

    override fun handle(event: TickEvent.End): Boolean {
        // The flag is cleared before the reset runs, so each request triggers one reset and one
        // refresh.
        if (CosmeticSync.assetResetPending) {
            CosmeticSync.assetResetPending = false
            CosmeticAssetCache.reset()
            PolyPlusClient.refreshCosmetics()
        }

        // closing the preview UI starts the trim countdown
        val uiOpen = CosmeticSync.previewUiOpen()
        // Only an open-to-closed change restarts the count; a UI that stays open or stays closed
        // leaves it alone.
        if (CosmeticSync.configUiWasOpen && !uiOpen) CosmeticSync.trimCountdown = 20
        CosmeticSync.configUiWasOpen = uiOpen

        // Zero means idle. The pre-decrement trims exactly once: starting from 20, the 20th call
        // reaches 0 and trims.
        if (CosmeticSync.trimCountdown > 0 && --CosmeticSync.trimCountdown == 0) CosmeticSync.trimAssets()

        return false
    }
}
