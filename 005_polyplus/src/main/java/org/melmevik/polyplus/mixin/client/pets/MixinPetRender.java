/*
 * Connects PetRenderHook to class_761's entity rendering in two steps. At the start of
 * method_62211 the frustum is handed to capture. At the end of method_62207, render gets the
 * shadowed world field_4085, the camera, the delta tracker, the pose stack and the buffer source.
 */
package org.melmevik.polyplus.mixin.client.pets;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.melmevik.polyplus.client.pets.PetRenderHook;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_761.class)
public class MixinPetRender {
    @Shadow private class_638 field_4085;

    @Inject(method = "method_62211", at = @At("HEAD"))
    private void polyplus$capturePetFrustum(class_4184 camera, class_4604 frustum, List<class_1297> extractedEntities, CallbackInfoReturnable<Boolean> cir) {
        // Injected at HEAD, so the frustum is passed on before the method does its own work, and
        // the Boolean return value is left unchanged.
        PetRenderHook.capture(frustum);
    }

    @Inject(method = "method_62207", at = @At("TAIL"))
    private void polyplus$renderPets(class_4587 matrixStack, class_4597.class_4598 bufferSource, class_4184 camera, class_9779 deltaTracker, List<class_1297> submittedEntities, CallbackInfo ci) {
        // TAIL puts this after the method's last statement, so pets are drawn after the entities
        // in submittedEntities, using the same matrix stack and buffer source.
        PetRenderHook.render(this.field_4085, camera, deltaTracker, matrixStack, bufferSource);
    }
}
