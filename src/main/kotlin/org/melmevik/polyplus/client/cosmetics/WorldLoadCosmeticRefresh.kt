package org.melmevik.polyplus.client.cosmetics

import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyScene

/** On world load, refreshes cosmetics, visible subscriptions and the local skin override,
 *  unless the lobby scene is currently being built. */
internal class WorldLoadCosmeticRefresh : EventHandler<WorldEvent.Load>() {
    override fun getEventClass(): Class<WorldEvent.Load> = WorldEvent.Load::class.java

    override fun handle(event: WorldEvent.Load): Boolean {
        // During lobby building, none of the three refreshes run, and this handler does not retry
        // them later.
        if (!LobbyScene.building) {
            PolyPlusClient.refreshCosmetics()
            CosmeticSync.refreshVisibleSubscriptions()
            MojangSkinService.refreshLocalOverride()
        }
        return false
    }
}
