/*
 * Connects PetRenderHook to class_761's entity rendering in two steps. At the start of
 * method_62211 the frustum is handed to capture. At the end of method_62207, render gets the
 * shadowed world field_4085, the camera, the delta tracker, the pose stack and the buffer source.
 */
package org.melmevik.polyplus.mixin.client.pets;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

import org.melmevik.polyplus.client.pets.PetRenderHook;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelRenderer.class)
public class MixinPetRender {
    @Shadow private ClientLevel field_4085;

    @Inject(method = "method_62211", at = @At("HEAD"))
    private void polyplus$capturePetFrustum(Camera camera, Frustum frustum, List<Entity> extractedEntities, CallbackInfoReturnable<Boolean> cir) {
        // Injected at HEAD, so the frustum is passed on before the method does its own work, and
        // the Boolean return value is left unchanged.
        PetRenderHook.capture(frustum);
    }

    @Inject(method = "method_62207", at = @At("TAIL"))
    private void polyplus$renderPets(PoseStack matrixStack, MultiBufferSource.BufferSource bufferSource, Camera camera, DeltaTracker deltaTracker, List<Entity> submittedEntities, CallbackInfo ci) {
        // TAIL puts this after the method's last statement, so pets are drawn after the entities
        // in submittedEntities, using the same matrix stack and buffer source.
        PetRenderHook.render(this.field_4085, camera, deltaTracker, matrixStack, bufferSource);
    }
}
