/*
 * Hooks Dynamic FPS so that DynamicFpsCompat hears about every render check and can force the mod
 * to report itself disabled while holding is true.
 */
package org.melmevik.polyplus.mixin.compat.dynamicfps;

import org.melmevik.polyplus.compat.DynamicFpsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dynamic_fps/impl/DynamicFPSMod", remap = false)
public class MixinDynamicFPSMod {
    /**
     * This hook never cancels, so checkForRender keeps its own result; it only calls
     * DynamicFpsCompat.frame first.
     */
    @Inject(method = "checkForRender()Z", at = @At("HEAD"), remap = false, require = 0, expect = 0)
    private static void polyplus$trackAnimations(CallbackInfoReturnable<Boolean> cir) {
        DynamicFpsCompat.frame();
    }

    @Inject(method = "isDisabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$holdDuringAnimations(CallbackInfoReturnable<Boolean> cir) {
        // While holding is true, isDisabled returns true without running its body; otherwise its
        // original answer stands.
        if (DynamicFpsCompat.holding()) {
            cir.setReturnValue(true);
        }
    }
}
