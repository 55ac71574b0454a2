/*
 * Invoker interface through which mod code calls two otherwise inaccessible methods of class_922
 * on a renderer instance, each given a class_10042 render state and a class_4587 matrix stack.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import net.minecraft.class_10042;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the living-entity renderer's rotation setup and scale steps.
 */
@Mixin(class_922.class)
public interface LivingEntityPoseInvoker {
    @Invoker("method_4058")
    void polyplus$setupRotations(class_10042 renderState, class_4587 matrices, float bodyYaw, float ageScale);

    @Invoker("method_4042")
    void polyplus$scale(class_10042 renderState, class_4587 matrices);
}
