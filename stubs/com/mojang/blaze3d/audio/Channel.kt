// Stand-in for Minecraft's OpenAL sound channel (host class, not rebuilt): one AL source, started
// by play(); MixinChannel gates that start and ChannelAccessor reads the source and the flag. No audio
// device is opened here, so no source gets its stream (initialized stays false) and play and stop touch no AL state.
package com.mojang.blaze3d.audio

import java.util.concurrent.atomic.AtomicBoolean
import org.lwjgl.openal.AL10

open class Channel(private val source: Int) {
    private val initialized = AtomicBoolean(false)

    open fun play() {
        if (initialized.get()) AL10.alSourcePlay(source)
    }

    open fun stop() {
        if (initialized.get()) AL10.alSourceStop(source)
    }
}
