// Stand-in for Fabric API's client connection events (loader library, not served by a registry).
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener

object ClientPlayConnectionEvents {
    fun interface Init {
        fun onPlayInit(handler: ClientPacketListener, client: Minecraft)
    }

    fun interface Join {
        fun onPlayReady(handler: ClientPacketListener, sender: PacketSender, client: Minecraft)
    }

    fun interface Disconnect {
        fun onPlayDisconnect(handler: ClientPacketListener, client: Minecraft)
    }

    @JvmField
    val INIT = Event<Init> { listeners -> Init { h, c -> listeners.forEach { it.onPlayInit(h, c) } } }

    @JvmField
    val JOIN = Event<Join> { listeners -> Join { h, s, c -> listeners.forEach { it.onPlayReady(h, s, c) } } }

    @JvmField
    val DISCONNECT = Event<Disconnect> { listeners -> Disconnect { h, c -> listeners.forEach { it.onPlayDisconnect(h, c) } } }
}
