// Stand-in for Minecraft's OpenAL sound channel (host class, not rebuilt): one AL source, started
// by play(); MixinChannel gates that start and ChannelAccessor reads the source and the flag.
package com.mojang.blaze3d.audio

import java.util.concurrent.atomic.AtomicBoolean
import org.lwjgl.openal.AL10

open class Channel(private val source: Int) {
    private val initialized = AtomicBoolean(true)

    open fun play() {
        AL10.alSourcePlay(source)
    }

    open fun stop() {
        AL10.alSourceStop(source)
    }
}
