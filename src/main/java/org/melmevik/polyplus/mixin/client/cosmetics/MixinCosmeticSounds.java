/*
 * Puts CosmeticSoundLibrary in front of class_4237's loading method: each requested class_2960 is
 * first offered to the library, and vanilla loads the sound only when the library returns null.
 * When method_19738 starts, the library's buffers are cleared before vanilla's own code runs.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.audio.SoundBuffer;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.melmevik.polyplus.client.cosmetics.render.CosmeticSoundLibrary;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Buffers this mod's own sounds within vanilla's sound engine.
 */
@Mixin(SoundBufferLibrary.class)
public class MixinCosmeticSounds {
    /** Serve cosmetic sounds from our own buffers, falling back to vanilla. */
    @WrapMethod(method = "method_19743")
    private CompletableFuture<SoundBuffer> polyplus$cosmeticSound(final Identifier name,
                                                                 final Operation<CompletableFuture<SoundBuffer>> original) {
        final CompletableFuture<SoundBuffer> own = CosmeticSoundLibrary.buffer(name);
        // A null from the library means the id is not one of its sounds. Any non-null future,
        // finished or not, is returned in place of vanilla's.
        return own != null ? own : original.call(name);
    }

    /** Drops the cosmetic sound buffers. */
    @Inject(method = "method_19738", at = @At("HEAD"))
    private void polyplus$clearCosmeticSounds(final CallbackInfo ci) {
        CosmeticSoundLibrary.clearBuffers();
    }
}
