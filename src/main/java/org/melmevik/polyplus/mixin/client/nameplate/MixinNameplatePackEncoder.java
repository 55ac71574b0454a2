/*
 * Lets nameplate draws go into the active shader pack by hooking the targeted render pass encoder.
 * Blending is unlocked at the head of method_68356 for the pipeline being set. Draws are
 * redirected once method_68351 reports success. NameplateShaderPacks.restore runs at the end of
 * both draw methods and again when the pass ends. NameplateShaderPacks keeps the redirected state
 * between these calls.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.melmevik.polyplus.client.nameplate.material.NameplateShaderPacks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Redirects nameplate draws into the active shader pack and restores the state after each draw and at pass end. */
@Mixin(targets = "net/minecraft/class_10860")
public class MixinNameplatePackEncoder {
    /**
     * Shadowed pipeline field of the encoder, read after setup to choose what to redirect.
     */
    @Shadow private RenderPipeline field_57847;

    @Inject(method = "method_68356", at = @At("HEAD"))
    private void polyplus$unlockShaderPackBlend(RenderPipeline pipeline, CallbackInfo ci) {
        NameplateShaderPacks.unlockBlend(pipeline);
    }

    @Inject(method = "method_68351", at = @At("RETURN"))
    private void polyplus$drawIntoShaderPack(CallbackInfoReturnable<Boolean> cir) {
        // Only redirect when the pipeline was set up successfully.
        if (cir.getReturnValueZ()) NameplateShaderPacks.redirect(field_57847);
    }

    /**
     * TAIL matches only the final return of each draw method, so an early return there skips this
     * restore and leaves it to the pass-end hook.
     */
    @Inject(method = {"method_68352", "method_68355"}, at = @At("TAIL"))
    private void polyplus$restoreAfterDraw(CallbackInfo ci) {
        NameplateShaderPacks.restore();
    }

    /**
     * Placed at HEAD so the restore happens before the rest of the pass-end method runs.
     */
    @Inject(method = "method_68346", at = @At("HEAD"))
    private void polyplus$restoreAtPassEnd(CallbackInfo ci) {
        NameplateShaderPacks.restore();
    }
}
