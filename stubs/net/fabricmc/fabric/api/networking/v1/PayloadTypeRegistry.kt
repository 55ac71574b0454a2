// Stand-in for Fabric API's payload type registry (loader library, not served by a registry):
// the codec of each plugin channel, one registry a direction.
package net.fabricmc.fabric.api.networking.v1

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

class PayloadTypeRegistry private constructor() {
    private val codecs = HashMap<Identifier, StreamCodec<FriendlyByteBuf, out CustomPacketPayload>>()

    fun <T : CustomPacketPayload> register(
        type: CustomPacketPayload.Type<T>,
        codec: StreamCodec<in FriendlyByteBuf, T>,
    ) {
        require(type.id() !in codecs) { "Payload ${type.id()} is already registered" }
        @Suppress("UNCHECKED_CAST")
        codecs[type.id()] = codec as StreamCodec<FriendlyByteBuf, T>
    }

    /** The codec for [id], or null for a channel nobody registered. */
    fun codec(id: Identifier): StreamCodec<FriendlyByteBuf, CustomPacketPayload>? {
        @Suppress("UNCHECKED_CAST")
        return codecs[id] as StreamCodec<FriendlyByteBuf, CustomPacketPayload>?
    }

    companion object {
        private val SERVERBOUND_PLAY = PayloadTypeRegistry()
        private val CLIENTBOUND_PLAY = PayloadTypeRegistry()

        @JvmStatic
        fun serverboundPlay(): PayloadTypeRegistry = SERVERBOUND_PLAY

        @JvmStatic
        fun clientboundPlay(): PayloadTypeRegistry = CLIENTBOUND_PLAY

        /** Fabric's older name of [clientboundPlay]. */
        @JvmStatic
        fun playS2C(): PayloadTypeRegistry = CLIENTBOUND_PLAY
    }
}
