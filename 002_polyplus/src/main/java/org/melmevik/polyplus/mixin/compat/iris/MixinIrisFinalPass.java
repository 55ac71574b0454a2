/*
 * Hooks the end of Iris's level rendering so that IrisDepthModel takes its depth probes after the
 * final pass has run for the frame.
 */
package org.melmevik.polyplus.mixin.compat.iris;

import org.melmevik.polyplus.compat.iris.IrisDepthModel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Contains;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes the depth probes at the end of Iris's {@code finalizeLevelRendering}.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public class MixinIrisFinalPass {
    /**
     * TAIL puts the call after finalizeLevelRendering has done all its work. With require = 0, a
     * missing method leaves the probes untaken rather than failing the mixin.
     */
    @Inject(method = "finalizeLevelRendering()V", at = @At("TAIL"), remap = false, require = 0)
    private void polyplus$probeDepth(CallbackInfo ci) {
        IrisDepthModel.afterFinalPass();
    }
}
