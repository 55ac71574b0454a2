/*
 * Inside Hotwire's ClientWarning.openWhenReady, replaces the result of the isOwnerNoteSeen call,
 * and only when the hotwire-core mod is loaded.
 */
package org.melmevik.polyplus.mixin.compat.hotwire;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.moulberry.mixinconstraints.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.moon.hotwire.fabric.ClientWarning", remap = false)
public abstract class MixinHotwireClientWarning {
    // Treat the owner note as already seen so the warning is not opened automatically
    @IfModLoaded("hotwire-core")
    @ModifyExpressionValue(method = "openWhenReady", at = @At(value = "INVOKE", target = "Ldev/moon/hotwire/engine/HotwireEngine;isOwnerNoteSeen()Z"), require = 0, remap = false)
    private static boolean polyplus$skipFirstLaunchOpen(boolean seen) {
        // The real value in seen is ignored, so every matched call in openWhenReady gets true;
        // require = 0 lets loading continue if the call is not found.
        return true;
    }
}
