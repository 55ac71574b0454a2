// Stand-in for Minecraft's network connection (host class, not rebuilt): which way its packets
// flow and the address it is connected to (ConnectionAccessor sets it).
package net.minecraft.network

import java.net.SocketAddress
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow

open class Connection(private val receiving: PacketFlow) : org.melmevik.polyplus.mixin.client.access.ConnectionAccessor {
    private var address: SocketAddress? = null
    private var disconnectReason: Component? = null

    /** ConnectionAccessor's setter, as Mixin merges it into the game's class. */
    override fun `polyplus$setAddress`(address: SocketAddress) {
        this.address = address
    }

    /** Who handles incoming packets now (null before the first phase starts). */
    var packetListener: PacketListener? = null

    /** Closes the connection, keeping [reason] as the why. */
    fun disconnect(reason: Component) {
        disconnectReason = reason
    }
}
