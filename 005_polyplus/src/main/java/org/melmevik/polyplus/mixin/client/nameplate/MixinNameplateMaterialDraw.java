/*
 * Wraps every indexed draw in method_60895 of the targeted inner class. NameplateMaterialBackend
 * binds its material onto the render pass first, and then the draw runs with its original base
 * vertex, first index, index count and instance count.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderPass;

import org.melmevik.polyplus.client.nameplate.material.NameplateMaterialBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Binds the nameplate material onto the render pass before each indexed draw. */
@Mixin(targets = "net/minecraft/class_1921$class_4687")
public class MixinNameplateMaterialDraw {
    @WrapOperation(method = "method_60895", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"))
    private void polyplus$bindNameplateMaterial(RenderPass pass, int baseVertex, int firstIndex, int indexCount, int instanceCount, Operation<Void> original) {
        // Binding must come before the original call, since the draw uses what is bound on the
        // pass at that moment; the mixin instance is handed over with the pass.
        NameplateMaterialBackend.bind(this, pass);
        original.call(pass, baseVertex, firstIndex, indexCount, instanceCount);
    }
}
