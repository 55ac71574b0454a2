/*
 * Injects into SoundFix's SoundBufferLibrary, whose cache maps resource paths to futures of
 * SoundBuffers. Each library registers itself with CosmeticSoundLibrary when built and reports
 * before clear, so the library knows which caches exist. Loading passes through two wrapped calls:
 * the resource lookup asks CosmeticSoundLibrary first, and the SoundBuffer constructor may receive
 * downmixed mono data for paths the library owns. polyplus$detach lets CosmeticSoundLibrary pull
 * one path out of a cache and get back a check that finishes discarding its OpenAL buffer.
 */
package org.melmevik.polyplus.mixin.compat.soundfix;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import io.github.moehreag.soundfix.b3d_audio.SoundBuffer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_34530577;
import net.minecraft.unmapped.C_52500310;

import org.melmevik.polyplus.client.cosmetics.render.CosmeticSoundCache;
import org.melmevik.polyplus.client.cosmetics.render.CosmeticSoundLibrary;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks SoundFix's sound buffer cache: serves cosmetic sounds from {@link CosmeticSoundLibrary}
 * and lets their cached buffers be detached and discarded. See {@link CosmeticSoundCache}.
 */
@Pseudo
@Mixin(targets = "io/github/moehreag/soundfix/sounds/SoundBufferLibrary", remap = false)
public class MixinSoundBufferLibrary implements CosmeticSoundCache {

    @Shadow
    @Final
    private Map<C_22168528, CompletableFuture<SoundBuffer>> cache;

    /** Registers this instance with {@link CosmeticSoundLibrary} so it can reach the cache. */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false, require = 0)
    private void polyplus$trackCache(CallbackInfo ci) {
        // With require = 0 the mixin still applies if the constructor is not matched, and this
        // instance is then never tracked.
        CosmeticSoundLibrary.trackCache(this);
    }

    /** Tells {@link CosmeticSoundLibrary} that this cache is about to be cleared. */
    @Inject(method = "clear", at = @At("HEAD"), remap = false, require = 0)
    private void polyplus$discardRetired(CallbackInfo ci) {
        // Injected at HEAD, so this runs before any of clear's own code.
        CosmeticSoundLibrary.cacheCleared(this);
    }

    /**
     * Removes the cached buffer for the path and returns a check that discards its OpenAL buffer,
     * or null if nothing was cached.
     */
    @Override
    public BooleanSupplier polyplus$detach(C_22168528 path) {
        // remove looks up and unlinks in one step, so a second detach for the same path finds
        // nothing and returns null.
        CompletableFuture<SoundBuffer> buffer = cache.remove(path);
        if (buffer == null) {
            return null;
        }
        // Returns true once the discard is done or has been handed off to the pending future.
        return () -> {
            // A pending load cannot be discarded yet, so the discard is chained to run when it
            // completes and the check reports done at once.
            if (!buffer.isDone()) {
                buffer.thenAccept(SoundBuffer::discardAlBuffer);
                return true;
            }
            // A load that failed holds no SoundBuffer, so there is nothing to discard.
            if (buffer.isCompletedExceptionally()) {
                return true;
            }
            // join cannot block here because isDone was already true.
            SoundBuffer done = buffer.join();
            done.discardAlBuffer();
            // The check reports done only if the buffer's hasAlBuffer flag is false after the
            // discard; otherwise it returns false and a later call tries the discard again.
            return !((SoundBufferAccessor) done).polyplus$hasAlBuffer();
        };
    }

    /** Serves cosmetic sounds' resources from the library, falling back to the resource manager. */
    @WrapOperation(
            method = "*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/unmapped/C_52500310;m_47960211(Lnet/minecraft/unmapped/C_22168528;)Lnet/minecraft/unmapped/C_34530577;",
                    remap = true
            ),
            remap = false,
            require = 0
    )
    private C_34530577 polyplus$cosmeticSound(C_52500310 manager, C_22168528 path,
                                               Operation<C_34530577> original) {
        // method = "*" wraps this lookup wherever the library makes it; a non-null cosmetic
        // resource wins, and null lets the manager's own lookup run.
        C_34530577 own = CosmeticSoundLibrary.resource(path);
        return own != null ? own : original.call(manager, path);
    }

    /** Downmixes cosmetic sounds to mono before SoundFix builds their buffer, when the library asks for it. */
    @WrapOperation(
            method = "*",
            at = @At(
                    value = "NEW",
                    target = "(Ljava/nio/ByteBuffer;Ljavax/sound/sampled/AudioFormat;)Lio/github/moehreag/soundfix/b3d_audio/SoundBuffer;",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private SoundBuffer polyplus$monoCosmeticSound(ByteBuffer data, AudioFormat format,
                                                    Operation<SoundBuffer> original,
                                                    @Local(argsOnly = true) C_22168528 path) {
        // Both tests must pass; other paths, and formats the library does not ask to downmix,
        // reach the constructor unchanged.
        if (CosmeticSoundLibrary.owns(path) && CosmeticSoundLibrary.downmixes(format)) {
            // Data and format are replaced together so the new buffer's format describes the
            // downmixed bytes.
            return original.call(CosmeticSoundLibrary.downmix(data, format), CosmeticSoundLibrary.monoFormat(format));
        }
        return original.call(data, format);
    }
}
