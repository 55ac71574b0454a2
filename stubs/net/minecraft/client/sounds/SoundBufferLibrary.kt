// Stand-in for Minecraft's sound buffer library (host class, not rebuilt; no audio device and no
// sound files here): the decoded buffer of a sound file, by its location. MixinCosmeticSounds' wrap
// of the buffer lookup and its head hook on clearing run where Mixin merges them.
package net.minecraft.client.sounds

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.audio.SoundBuffer
import java.io.FileNotFoundException
import java.util.concurrent.CompletableFuture
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.mixin.client.cosmetics.MixinCosmeticSounds
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class SoundBufferLibrary {
    private val hooks = MixinCosmeticSounds()

    /** The buffer of the sound file at [location]: the game's own sound files don't ship here. */
    @Suppress("UNCHECKED_CAST")
    fun getCompleteBuffer(location: Identifier): CompletableFuture<SoundBuffer> =
        MixinHandlers.call(hooks, "polyplus\$cosmeticSound", location, Operation<CompletableFuture<SoundBuffer>> {
            CompletableFuture.failedFuture(FileNotFoundException(it[0].toString()))
        }) as CompletableFuture<SoundBuffer>

    /** Drops the loaded buffers; the stand-in loads none of its own. */
    fun clear() {
        MixinHandlers.call(hooks, "polyplus\$clearCosmeticSounds", CallbackInfo("method_19738", false))
    }

    /** Intermediary names of [getCompleteBuffer] and [clear]. */
    fun method_19743(location: Identifier): CompletableFuture<SoundBuffer> = getCompleteBuffer(location)
    fun method_19738() = clear()
}
