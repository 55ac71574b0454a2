/*
 * Carries a moment message's raw bytes unchanged. The codec writes data as is and reads at most
 * MAX_BYTES, leaving size checks to MomentChannel.decode.
 */
package org.melmevik.polyplus.client.cosmetics.moments

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.network.protocol.common.custom.CustomPacketPayload as class_8710
import net.minecraft.class_9139

/** The raw bytes of a [MomentChannel] message, read up to [MomentChannel.MAX_BYTES]. */
class MomentPayload(val data: ByteArray) : class_8710 {
    override fun method_56479(): class_8710.class_9154<MomentPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<MomentPayload> =
            class_8710.class_9154(class_2960.method_60655(MomentChannel.NAMESPACE, MomentChannel.PATH))

        @JvmField
        val CODEC: class_9139<class_2540, MomentPayload> = class_9139.method_56437(
            { buf: class_2540, payload: MomentPayload -> buf.method_52983(payload.data) },
            { buf: class_2540 ->
                val bytes = ByteArray(minOf(buf.readableBytes(), MomentChannel.MAX_BYTES)).also { buf.method_52979(it) }
                // Anything past the cap is discarded.
                buf.method_52994(buf.readableBytes())
                MomentPayload(bytes)
            }
        )
    }
}
