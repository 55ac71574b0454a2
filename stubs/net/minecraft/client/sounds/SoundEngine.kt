// Stand-in for Minecraft's sound engine (host class, not rebuilt): play() registers the sound with
// a channel handle, asks the buffer library for a sound file's buffer, then starts the channel.
// MixinSoundEngine wraps the registration.
package net.minecraft.client.sounds

import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.Sound
import net.minecraft.client.resources.sounds.SoundInstance

class SoundEngine {
    private val channelAccess = ChannelAccess()
    private val instanceToChannel: MutableMap<SoundInstance, ChannelAccess.ChannelHandle> = HashMap()
    private val soundBuffers = SoundBufferLibrary()

    fun play(sound: SoundInstance) {
        val handle = channelAccess.createHandle()
        instanceToChannel.put(sound, handle)
        val file = (sound as? AbstractSoundInstance)?.getSound()?.takeIf { it.type == Sound.Type.FILE && !it.shouldStream }
        if (file == null) return handle.execute { it.play() }
        // The channel holds no AL source to attach the buffer to, so it starts once the lookup is over, found or not.
        soundBuffers.getCompleteBuffer(file.getPath()).whenComplete { _, _ -> handle.execute { it.play() } }
    }

    /** Stops [sound] and frees its channel. */
    fun stop(sound: SoundInstance) {
        instanceToChannel.remove(sound)?.execute { it.stop() }
    }

    fun isActive(sound: SoundInstance): Boolean = sound in instanceToChannel

    /** Intermediary name of [play]. */
    fun method_4854(sound: SoundInstance) = play(sound)
}
