package org.melmevik.polyplus.mixin.compat.dynamicfps;

import org.melmevik.polyplus.compat.DynamicFpsCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports frames to {@link DynamicFpsCompat} and keeps Dynamic FPS from throttling
 * while it asks for a hold.
 */
@Pseudo
@Mixin(targets = "net/lostluma/dynamic_fps/impl/fabric/DynamicFPSMod", remap = false)
public class MixinDynamicFPSMod {

    // Per-frame check, matched by name and descriptor.
    @Inject(method = "checkForRender()Z", at = @At("HEAD"), remap = false, require = 0, expect = 0)
    private static void polyplus$trackAnimations(CallbackInfoReturnable<Boolean> cir) {
        // With require and expect at 0, this hook is skipped where checkForRender is missing, and
        // the older hook covers those builds.
        DynamicFpsCompat.frame();
    }

    // Older per-frame hook.
    @Inject(method = "powerState", at = @At("HEAD"), remap = false, require = 0, expect = 0)
    private static void polyplus$trackAnimationsLegacy(CallbackInfoReturnable<Object> cir) {
        // Same report as the newer hook, for builds that have powerState instead.
        DynamicFpsCompat.frame();
    }

    /**
     * Reports Dynamic FPS as disabled while a hold is active, so frames are not throttled.
     */
    @Inject(method = "isDisabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$holdDuringAnimations(CallbackInfoReturnable<Boolean> cir) {
        // Only overrides while holding; otherwise the original isDisabled runs unchanged.
        if (DynamicFpsCompat.holding()) {
            cir.setReturnValue(true);
        }
    }
}
