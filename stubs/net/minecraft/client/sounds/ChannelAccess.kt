// Stand-in for Minecraft's channel pool (host class, not rebuilt): hands out a handle on a fresh
// OpenAL channel for each sound; ChannelHandleAccessor reads a handle's channel.
package net.minecraft.client.sounds

import com.mojang.blaze3d.audio.Channel

class ChannelAccess {
    private var sources = 0

    fun createHandle(): ChannelHandle = ChannelHandle(Channel(++sources))

    open class ChannelHandle(private val channel: Channel) {
        fun execute(task: (Channel) -> Unit) = task(channel)
    }
}
