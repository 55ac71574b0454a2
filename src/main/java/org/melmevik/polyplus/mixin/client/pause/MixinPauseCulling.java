/*
 * Rebuilds the section occlusion graph when the pause stage asks for it. At the start of each
 * graph update, PauseStage.consumeRegraph is polled, and if it returns true, invalidate is called
 * before the update runs.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.client.renderer.SectionOcclusionGraph;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionOcclusionGraph.class)
public abstract class MixinPauseCulling {
    @Shadow
    public abstract void invalidate();

    @Inject(
        method = "update",
        at = @At("HEAD")
    )
    private void polyplus$regraphStagedCamera(CallbackInfo ci) {
        if (PauseStage.consumeRegraph()) this.invalidate();
    }
}
