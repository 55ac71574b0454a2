package org.melmevik.polyplus.client.serverapi

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

/**
 * Carrier for [ServerApiProtocol] frames on the `oneclient:api` channel, in either direction.
 *
 * The codec passes the raw bytes through unchanged.
 */
class ServerApiPayload(val data: ByteArray) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ServerApiPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: CustomPacketPayload.Type<ServerApiPayload> =
            CustomPacketPayload.Type(Identifier.fromNamespaceAndPath("oneclient", "api"))

        @JvmField
        val CODEC: StreamCodec<FriendlyByteBuf, ServerApiPayload> = StreamCodec.of(
            { buf, payload -> buf.writeBytes(payload.data) },
            { buf -> ServerApiPayload(ByteArray(buf.readableBytes()).also { buf.readBytes(it) }) },
        )
    }
}
