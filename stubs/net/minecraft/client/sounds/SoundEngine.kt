// Stand-in for Minecraft's sound engine (host class, not rebuilt): play() registers the sound with
// a channel handle, asks the buffer library for a sound file's buffer, then starts the channel.
// MixinSoundEngine wraps the registration. While SoundFix is installed the channels' tasks run on its
// engine thread (SoundFix's executor, as its hook gives the engine one), else at once.
package net.minecraft.client.sounds

import com.mojang.blaze3d.audio.Channel
import io.github.moehreag.soundfix.sounds.SoundEngineExecutor
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.resources.sounds.AbstractSoundInstance
import net.minecraft.client.resources.sounds.Sound
import net.minecraft.client.resources.sounds.SoundInstance

class SoundEngine {
    private val channelAccess = ChannelAccess()
    private val instanceToChannel: MutableMap<SoundInstance, ChannelAccess.ChannelHandle> = HashMap()
    private val soundBuffers = SoundBufferLibrary()

    /** SoundFix's engine thread, made the first time a channel's task runs while SoundFix is installed. */
    private var soundFix: SoundEngineExecutor? = null
        get() = field ?: if (FabricLoader.getInstance().isModLoaded("soundfix")) SoundEngineExecutor().also { field = it } else null

    /** Runs [task] on [handle]'s channel: queued on SoundFix's thread and woken, or at once. */
    private fun execute(handle: ChannelAccess.ChannelHandle, task: (Channel) -> Unit) {
        val executor = soundFix ?: return handle.execute(task)
        executor.execute { handle.execute(task) }
        executor.flush()
    }

    fun play(sound: SoundInstance) {
        val handle = channelAccess.createHandle()
        instanceToChannel.put(sound, handle)
        val file = (sound as? AbstractSoundInstance)?.getSound()?.takeIf { it.type == Sound.Type.FILE && !it.shouldStream }
        if (file == null) return execute(handle) { it.play() }
        // The channel holds no AL source to attach the buffer to, so it starts once the lookup is over, found or not.
        soundBuffers.getCompleteBuffer(file.getPath()).whenComplete { _, _ -> execute(handle) { it.play() } }
    }

    /** Stops [sound] and frees its channel. */
    fun stop(sound: SoundInstance) {
        instanceToChannel.remove(sound)?.let { execute(it) { channel -> channel.stop() } }
    }

    fun isActive(sound: SoundInstance): Boolean = sound in instanceToChannel

    /** Intermediary name of [play]. */
    fun method_4854(sound: SoundInstance) = play(sound)
}
