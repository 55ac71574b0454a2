/*
 * Wraps a byte array as a payload under the "oneclient:api" identifier, with a codec that writes
 * the bytes out and rebuilds the payload from a buffer.
 */
package org.melmevik.polyplus.client.serverapi

import kotlin.jvm.JvmField

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

class ServerApiPayload(val data: ByteArray) : class_8710 {
    override fun method_56479(): class_8710.class_9154<ServerApiPayload> = TYPE

    companion object {
        @JvmField
        val TYPE: class_8710.class_9154<ServerApiPayload> = class_8710.class_9154(class_2960.method_60655("oneclient", "api"))

        /**
         * The decoder sizes its array from readableBytes(), so whatever remains in the buffer
         * becomes the payload's data.
         */
        @JvmField
        val CODEC: class_9139<class_2540, ServerApiPayload> = class_9139.method_56437(
            { buf: class_2540, payload: ServerApiPayload -> buf.method_52983(payload.data) },
            { buf: class_2540 -> ByteArray(buf.readableBytes()).also { buf.method_52979(it) }.let(::ServerApiPayload) },
        )
    }
}
