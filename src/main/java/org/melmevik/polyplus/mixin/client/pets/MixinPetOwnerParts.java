/*
 * Runs at the end of a class_591 method that takes a class_10055 state and passes that state's
 * field_53528 value, together with this class_591 instance, to PetOwnerParts.capture.
 */
package org.melmevik.polyplus.mixin.client.pets;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.melmevik.polyplus.client.pets.PetOwnerParts;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1500 is above the default of 1000, so this mixin is applied after mixins on class_591
 * that keep the default priority.
 */
@Mixin(value = PlayerModel.class, priority = 1500)
public class MixinPetOwnerParts {
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("RETURN"))
    private void polyplus$capturePetOwner(AvatarRenderState state, CallbackInfo ci) {
        // Because this runs at RETURN, capture sees the instance after the method has finished
        // with the state; the cast through Object is needed because the mixin class is not a
        // class_591 at compile time.
        PetOwnerParts.capture(state.id, (PlayerModel) (Object) this);
    }
}
