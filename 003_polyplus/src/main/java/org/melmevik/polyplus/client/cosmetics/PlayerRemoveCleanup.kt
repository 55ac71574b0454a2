/*
 * Reacts to the player-removal packet by running per-player cleanup inside the loop, then doing
 * one batched update of CosmeticSync's visible and subscribed sets, keyed by each UUID's string
 * form.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.class_7828

import org.melmevik.oneconfig.api.event.v1.events.PacketEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.pets.PetManager

/** Players removed from the player list lose their remote cosmetics, emotes and pets, and are
 *  dropped from the visible and subscribed players. */
internal class PlayerRemoveCleanup : EventHandler<PacketEvent.Receive>() {
    override fun getEventClass(): Class<PacketEvent.Receive> = PacketEvent.Receive::class.java

    override fun handle(event: PacketEvent.Receive): Boolean {
        // Other packet types are ignored.
        val remove = event.packet as? class_7828 ?: return false
        val polyPlusPlayers = buildList {
            for (uuid in remove.comp_1105()) {
                // Skipped UUIDs get no cleanup and are left out of the batched removal and
                // unsubscribe below.
                if (!CosmeticSync.isRealPlayer(uuid)) continue
                CosmeticCatalog.removeRemote(uuid)
                add(uuid.toString())
                CosmeticSync.handleEmoteStop(uuid.toString())
                PetManager.despawn(uuid)
            }
        }
        CosmeticSync.visiblePlayers.removeAll(polyPlusPlayers.toSet())
        CosmeticSync.unsubscribePlayers(polyPlusPlayers)
        return false
    }
}
