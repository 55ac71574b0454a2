// Stand-in for Minecraft's custom (plugin channel) payload (host class, not rebuilt).
package net.minecraft.network.protocol.common.custom

import net.minecraft.resources.Identifier

interface CustomPacketPayload {
    fun type(): Type<out CustomPacketPayload> = method_56479()

    /** Intermediary name of [type]; a payload overrides one of the two. */
    fun method_56479(): Type<out CustomPacketPayload> = type()

    /** The channel a payload travels on. */
    class Type<T : CustomPacketPayload>(private val id: Identifier) {
        fun id(): Identifier = id
        fun comp_2242(): Identifier = id
    }

    typealias class_9154<T> = Type<T>
}
