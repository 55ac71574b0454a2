// Stand-in for Fabric API's client play networking (loader library, not served by a registry):
// payloads go out through the current connection's codecs, and incoming ones reach the receiver
// registered for their channel.
package net.fabricmc.fabric.api.client.networking.v1

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

object ClientPlayNetworking {
    fun interface Context {
        fun client(): Minecraft
    }

    fun interface PlayPayloadHandler<T : CustomPacketPayload> {
        fun receive(payload: T, context: Context)
    }

    private val receivers = HashMap<Identifier, PlayPayloadHandler<CustomPacketPayload>>()

    @JvmStatic
    fun <T : CustomPacketPayload> registerGlobalReceiver(type: CustomPacketPayload.Type<T>, handler: PlayPayloadHandler<T>): Boolean {
        if (type.id() in receivers) return false
        @Suppress("UNCHECKED_CAST")
        receivers[type.id()] = handler as PlayPayloadHandler<CustomPacketPayload>
        return true
    }

    /** Whether the server of the current connection accepts [type]'s channel. */
    @JvmStatic
    fun canSend(type: CustomPacketPayload.Type<*>): Boolean =
        Minecraft.getInstance().getConnection()?.serverChannels?.contains(type.id()) == true

    @JvmStatic
    fun send(payload: CustomPacketPayload) {
        val connection = checkNotNull(Minecraft.getInstance().getConnection()) { "Not connected" }
        connection.sendPacket(payload)
    }

    /** Called by the connection for a plugin-channel packet from the server. */
    internal fun receive(connection: ClientPacketListener, id: Identifier, body: ByteArray) {
        val handler = receivers[id] ?: return
        val codec = PayloadTypeRegistry.clientboundPlay().codec(id) ?: return
        val payload = codec.decode(FriendlyByteBuf(body))
        handler.receive(payload) { connection.minecraft }
    }
}
