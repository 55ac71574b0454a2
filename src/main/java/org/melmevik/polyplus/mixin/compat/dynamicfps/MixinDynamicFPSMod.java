package org.melmevik.polyplus.mixin.compat.dynamicfps;

import org.melmevik.polyplus.compat.DynamicFpsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports each DynamicFPS render check to {@link DynamicFpsCompat} and keeps
 * DynamicFPS disabled while it is holding the render rate for animations.
 */
@Pseudo
@Mixin(targets = "dynamic_fps.impl.DynamicFPSMod", remap = false)
public class MixinDynamicFPSMod {
    @Inject(method = "checkForRender()Z", at = @At("HEAD"), remap = false, require = 0, expect = 0)
    private static void polyplus$trackAnimations(CallbackInfoReturnable<Boolean> cir) {
        // This runs at the head of every render check and cancels nothing, so DynamicFpsCompat
        // sees each check whatever its result.
        DynamicFpsCompat.frame();
    }

    @Inject(method = "isDisabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$holdDuringAnimations(CallbackInfoReturnable<Boolean> cir) {
        // Returning true makes DynamicFPS act as disabled. When not holding, its own answer
        // stands.
        if (DynamicFpsCompat.holding()) cir.setReturnValue(true);
    }
}
