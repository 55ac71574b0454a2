/*
 * Wraps method_4177 of class_972 so the whole original cape render runs inside its own matrix
 * level. The parent model's root transform is applied first, unless EntityModelFeaturesCompat
 * reports that the model animates its root itself.
 */
package org.melmevik.polyplus.mixin.client.cosmetics;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_972;

import org.melmevik.polyplus.compat.EntityModelFeaturesCompat;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_972.class)
public abstract class MixinCapeLayer {
    @WrapMethod(method = "method_4177(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_10055;FF)V")
    private void polyplus$followRoot(class_4587 matrices, class_11659 queue, int light, class_10055 state,
                                     float yRot, float xRot, Operation<Void> original) {
        // method_22903 here and method_22909 in the finally block bracket everything, so the
        // matrices are restored even when the root transform or the original call throws.
        matrices.method_22903();

        try {
            // A root-animating model already positions its parts; only otherwise is the
            // root transform applied to the cape.
            if (!EntityModelFeaturesCompat.animatesRoot(((class_3887<?, ?>) (Object) this).method_17165())) {
                ((class_3887<?, ?>) (Object) this).method_17165().method_63512().method_22703(matrices);
            }

            original.call(matrices, queue, light, state, yRot, xRot);
        } finally {
            matrices.method_22909();
        }
    }
}
