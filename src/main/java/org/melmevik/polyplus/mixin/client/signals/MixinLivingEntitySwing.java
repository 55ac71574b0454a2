/*
 * Tells PlayerSignals that a living entity has started a swing, checking the entity's fields after
 * class_1309's method_23667 has returned.
 */
package org.melmevik.polyplus.mixin.client.signals;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntitySwing {
    @Inject(method = "method_23667(Lnet/minecraft/class_1268;Z)V", at = @At("RETURN"))
    private void polyplus$signalSwing(InteractionHand hand, boolean updateSelf, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Both conditions are read after the method returns: field_6252 must be true and
        // field_6279 must equal -1. Any other value, such as field_6279 being 0 or more, sends no
        // signal.
        if (self.swinging && self.swingTime == -1) {
            PlayerSignals.onSwingStart(self);
        }
    }
}
