package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_10055;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_972;

import org.melmevik.polyplus.compat.EntityModelFeaturesCompat;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Keeps a cape on its player's model root: the cape is rendered inside a pushed pose that first applies the
 * parent model's root transform, unless {@link EntityModelFeaturesCompat} reports that the root is already animated.
 */
@Mixin(class_972.class)
public abstract class MixinCapeLayer {
    /**
     * Wraps the whole method, so other injections into it also run inside the pushed pose.
     */
    @WrapMethod(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_10055;FF)V")
    private void polyplus$followRoot(class_4587 poseStack, class_4597 buffers, int light, class_10055 state, float yRot, float xRot, Operation<Void> original) {
        // Pushed outside the try and popped in finally, so the stack stays balanced even if
        // rendering throws.
        poseStack.method_22903();
        try {
            // skip the root transform when Entity Model Features animates the root itself.
            if (!EntityModelFeaturesCompat.animatesRoot(((class_3887) (Object) this).method_17165())) {
                ((class_3887) (Object) this).method_17165().method_63512().method_22703(poseStack);
            }
            // Uses the same arguments, so the cape draws in the root-transformed pose.
            original.call(poseStack, buffers, light, state, yRot, xRot);
        } finally {
            poseStack.method_22909();
        }
    }
}
