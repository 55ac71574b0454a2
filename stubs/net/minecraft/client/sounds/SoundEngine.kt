// Stand-in for Minecraft's sound engine (host class, not rebuilt): play() registers the sound with
// a channel handle, then starts the channel. MixinSoundEngine wraps the registration.
package net.minecraft.client.sounds

import net.minecraft.client.resources.sounds.SoundInstance

class SoundEngine {
    private val channelAccess = ChannelAccess()
    private val instanceToChannel: MutableMap<SoundInstance, ChannelAccess.ChannelHandle> = HashMap()

    fun play(sound: SoundInstance) {
        val handle = channelAccess.createHandle()
        instanceToChannel.put(sound, handle)
        handle.execute { it.play() }
    }

    /** Stops [sound] and frees its channel. */
    fun stop(sound: SoundInstance) {
        instanceToChannel.remove(sound)?.execute { it.stop() }
    }

    fun isActive(sound: SoundInstance): Boolean = sound in instanceToChannel

    /** Intermediary name of [play]. */
    fun method_4854(sound: SoundInstance) = play(sound)
}
