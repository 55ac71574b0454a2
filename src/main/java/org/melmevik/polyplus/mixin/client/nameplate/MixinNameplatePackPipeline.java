/*
 * At the head of GlRenderPipeline.bind, passes the pipeline being bound to
 * NameplateShaderPacks.unlockBlend, so the unlock runs before any of bind's own work for every
 * pipeline bound, not only nameplate ones.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

import org.melmevik.polyplus.client.nameplate.material.NameplateShaderPacks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Releases the shader pack's blend override whenever a pipeline is bound.
@Mixin(GlRenderPipeline.class)
public class MixinNameplatePackPipeline {

    @Inject(method = "bind", at = @At("HEAD"))
    private void polyplus$unlockShaderPackBlend(CallbackInfo ci) {
        NameplateShaderPacks.unlockBlend(this);
    }
}
