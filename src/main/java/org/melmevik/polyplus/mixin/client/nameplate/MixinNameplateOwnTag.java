/*
 * The vanilla show-nameplate result of method_4055 for a living entity is replaced by
 * NameplateOwnTag.shows, which gets that result, the entity and its squared camera distance.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.melmevik.polyplus.client.nameplate.NameplateOwnTag;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets NameplateOwnTag decide whether a living entity's nameplate is shown. */
@Mixin(LivingEntityRenderer.class)
public class MixinNameplateOwnTag {
    @ModifyReturnValue(method = "method_4055(Lnet/minecraft/class_1309;D)Z", at = @At("RETURN"))
    private boolean polyplus$showOwnNameplate(boolean original, LivingEntity entity, double distanceToCameraSq) {
        // RETURN matches every return point of the method, so each vanilla exit passes through
        // this decision.
        return NameplateOwnTag.shows(original, entity, distanceToCameraSq);
    }
}
