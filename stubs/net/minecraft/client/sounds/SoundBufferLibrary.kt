// Stand-in for Minecraft's sound buffer library (host class, not rebuilt; no audio device and no
// sound files here): the decoded buffer of a sound file, by its location.
package net.minecraft.client.sounds

import com.mojang.blaze3d.audio.SoundBuffer
import java.io.FileNotFoundException
import java.util.concurrent.CompletableFuture
import net.minecraft.resources.Identifier

class SoundBufferLibrary {
    /** The buffer of the sound file at [location] (intermediary name of getCompleteBuffer): none ship here. */
    fun method_19743(location: Identifier): CompletableFuture<SoundBuffer> =
        CompletableFuture.failedFuture(FileNotFoundException(location.toString()))

    /** Drops the loaded buffers (intermediary name of clear); the stand-in loads none. */
    fun method_19738() {}
}
