/*
 * Calls IrisDepthModel.afterFinalPass each time the Iris rendering pipeline's
 * finalizeLevelRendering finishes.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import org.melmevik.polyplus.compat.iris.IrisDepthModel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Probe depth once Iris has finished rendering the level.
@Pseudo
@Mixin(targets = "net/irisshaders/iris/pipeline/IrisRenderingPipeline", remap = false)
public class MixinIrisFinalPass {
    @Inject(method = "finalizeLevelRendering()V", at = @At("TAIL"), remap = false, require = 0)
    private void polyplus$probeDepth(CallbackInfo ci) {
        // Injected at TAIL, so this runs only after the original body reaches its return. If that
        // body throws, the call is skipped for that frame.
        IrisDepthModel.afterFinalPass();
    }
}
