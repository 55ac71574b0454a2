// Stand-in for Minecraft's custom (plugin channel) payload (host class, not rebuilt).
package net.minecraft.network.protocol.common.custom

import net.minecraft.resources.Identifier

interface CustomPacketPayload {
    fun type(): Type<out CustomPacketPayload>

    /** The channel a payload travels on. */
    class Type<T : CustomPacketPayload>(private val id: Identifier) {
        fun id(): Identifier = id
    }
}
