/*
 * Two counters kept on CosmeticSync count end-of-tick events: every 20 ticks, visible players are
 * reconciled and dressed, and retired cached assets are released, and every 600 ticks the visible players'
 * subscriptions are refreshed.
 */
package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

object CosmeticReconcileTickHandler : EventHandler<TickEvent.End>() {

    override fun handle(event: TickEvent.End): Boolean {
        CosmeticSync.reconcileTicks++
        // Every 20 ticks
        if (CosmeticSync.reconcileTicks >= 20) {
            CosmeticSync.reconcileTicks = 0
            CosmeticSync.reconcileVisiblePlayers()
            // Players come into the level after what they wear was told, and the test crowd is told nothing.
            CosmeticSync.dressPlayers()
            // Runs after the reconcile in the same pass, so the worn set it receives reflects that
            // reconcile.
            CosmeticAssetCache.releaseRetired(CosmeticSync.wornCosmetics())
        }
        CosmeticSync.resubscribeTicks++
        // Every 600 ticks
        if (CosmeticSync.resubscribeTicks >= 600) {
            CosmeticSync.resubscribeTicks = 0
            CosmeticSync.refreshVisibleSubscriptions()
        }
        return false
    }

    override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java

}
