/*
 * Sets the shadowed flag f_25652939 to true at the start of m_72725110 whenever
 * PauseStage.consumeCullMove() reports a pending move.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.unmapped.C_24384787;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces the world renderer to recompute visibility once after {@link PauseStage} has moved the camera.
 */
@Mixin(value = C_24384787.class, priority = 1100)
public abstract class MixinPauseCulling {

    @Shadow
    private boolean f_25652939;

    /**
     * Priority 1100 is above the Mixin default of 1000 and orders this injection relative to other
     * mixins on C_24384787.
     */
    @Inject(method = "m_72725110", at = @At("HEAD"))
    private void polyplus$recullStagedCamera(CallbackInfo ci) {
        // consumeCullMove is called on every invocation; this code only ever sets the flag to
        // true.
        if (PauseStage.consumeCullMove()) this.f_25652939 = true;
    }
}
