/*
 * Invoker interface through which mod code calls two otherwise inaccessible methods of class_922
 * on a renderer instance, each given a class_10042 render state and a class_4587 matrix stack.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the living-entity renderer's rotation setup and scale steps.
 */
@Mixin(LivingEntityRenderer.class)
public interface LivingEntityPoseInvoker {
    @Invoker("method_4058")
    void polyplus$setupRotations(LivingEntityRenderState renderState, PoseStack matrices, float bodyYaw, float ageScale);

    @Invoker("method_4042")
    void polyplus$scale(LivingEntityRenderState renderState, PoseStack matrices);
}
