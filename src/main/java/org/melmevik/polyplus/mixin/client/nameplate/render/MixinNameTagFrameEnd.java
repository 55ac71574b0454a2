/*
 * Calls NameTags.endFrame after the final return of method_71105 in the targeted class, which
 * gives NameTags one fixed point in each call of that method where its frame ends.
 */
package org.melmevik.polyplus.mixin.client.nameplate.render;

import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.melmevik.polyplus.client.nameplate.render.NameTags;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FeatureRenderDispatcher.class)
public class MixinNameTagFrameEnd {
    @Inject(method = "method_71105", at = @At("TAIL"))
    private void polyplus$endNameTagFrame(CallbackInfo ci) {
        // TAIL puts this after the method's own work, so name tag draws made during that work
        // happen before endFrame.
        NameTags.endFrame();
    }
}
