/*
 * Forwards each action of a player-info packet to CosmeticSync.processPlayerInfoAction, passing
 * the same method_46329 result with every action; other packets are ignored.
 */
package org.melmevik.polyplus.client.cosmetics

import net.minecraft.class_2703

import org.melmevik.oneconfig.api.event.v1.events.PacketEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler

internal class PlayerInfoActionHandler : EventHandler<PacketEvent.Receive>() {
    override fun getEventClass(): Class<PacketEvent.Receive> = PacketEvent.Receive::class.java

    override fun handle(event: PacketEvent.Receive): Boolean {
        val info = event.packet as? class_2703 ?: return false
        // A packet carrying several actions makes one call per action, all with the same second
        // argument.
        for (action in info.method_46327()) {
            CosmeticSync.processPlayerInfoAction(action, info.method_46329())
        }
        return false
    }
}
