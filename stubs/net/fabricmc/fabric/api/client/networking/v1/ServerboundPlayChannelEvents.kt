// Stand-in for Fabric API's channel registration events (loader library, not served by a
// registry): fired when the server says which plugin channels it accepts.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.resources.Identifier

object ServerboundPlayChannelEvents {
    fun interface Register {
        fun onChannelRegister(handler: ClientPacketListener, sender: PacketSender, client: Minecraft, channels: List<Identifier>)
    }

    @JvmField
    val REGISTER = Event<Register> { listeners ->
        Register { h, s, c, channels -> listeners.forEach { it.onChannelRegister(h, s, c, channels) } }
    }

    fun interface Unregister {
        fun onChannelUnregister(handler: ClientPacketListener, sender: PacketSender, client: Minecraft, channels: List<Identifier>)
    }

    /** The server no longer accepts these channels. */
    @JvmField
    val UNREGISTER = Event<Unregister> { listeners ->
        Unregister { h, s, c, channels -> listeners.forEach { it.onChannelUnregister(h, s, c, channels) } }
    }
}

/** Fabric's older name of these events. */
typealias C2SPlayChannelEvents = ServerboundPlayChannelEvents
