/*
 * Tells PlayerSignals that a living entity has started a swing, checking the entity's fields after
 * class_1309's method_23667 has returned.
 */
package org.melmevik.polyplus.mixin.client.signals;

import net.minecraft.class_1268;
import net.minecraft.class_1309;

import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class MixinLivingEntitySwing {
    @Inject(method = "method_23667(Lnet/minecraft/class_1268;Z)V", at = @At("RETURN"))
    private void polyplus$signalSwing(class_1268 hand, boolean updateSelf, CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        // Both conditions are read after the method returns: field_6252 must be true and
        // field_6279 must equal -1. Any other value, such as field_6279 being 0 or more, sends no
        // signal.
        if (self.field_6252 && self.field_6279 == -1) {
            PlayerSignals.onSwingStart(self);
        }
    }
}
