/*
 * Swaps the first Thread.interrupt call in SoundFix's executor flush and shutDown for
 * LockSupport.unpark, so the engine thread is woken without its interrupt flag being set. require
 * = 1 makes Mixin fail if no matching call is found in those methods.
 */
package org.melmevik.polyplus.mixin.compat.soundfix;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.locks.LockSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps SoundFix's engine executor from interrupting its thread in flush and shutDown.
 */
@Pseudo
@Mixin(targets = "io/github/moehreag/soundfix/sounds/SoundEngineExecutor", remap = false)
public class MixinSoundEngineExecutor {

    /**
     * Unparks the engine thread instead of interrupting it.
     */
    @WrapOperation(
            method = { "flush", "shutDown" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Thread;interrupt()V", ordinal = 0, remap = false),
            remap = false,
            require = 1
    )
    private void polyplus$unparkInsteadOfInterrupt(Thread thread, Operation<Void> original) {
        // original is never called, so no interrupt happens; unpark on a thread that is not parked
        // leaves a permit that its next park uses at once.
        LockSupport.unpark(thread);
    }
}
