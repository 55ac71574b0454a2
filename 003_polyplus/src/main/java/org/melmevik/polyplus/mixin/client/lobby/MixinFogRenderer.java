/*
 * Tints lobby fog through two hooks on class_758, each run at the return of its target. Every
 * method_3211 call passes its mode to LobbyScene.shapeFog, with no terrain check here. After
 * method_3210, while terrain is active, the shadowed colour fields are rewritten.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4184;
import net.minecraft.class_758;

import org.joml.Vector4f;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_758.class)
public class MixinFogRenderer {

    @Shadow
    private static float field_4034;

    @Shadow
    private static float field_4033;

    @Shadow
    private static float field_4032;

    @Inject(method = "method_3211(Lnet/minecraft/class_4184;Lnet/minecraft/class_758$class_4596;FZF)V", at = @At("RETURN"))
    private static void polyplus$shapeLobbyFog(class_4184 camera, class_758.class_4596 mode, float far, boolean thick, float partialTick, CallbackInfo ci) {
        LobbyScene.shapeFog(mode);
    }

    @Inject(method = "method_3210", at = @At("RETURN"))
    private static void polyplus$lobbyFogColor(CallbackInfo ci) {
        if (!LobbyScene.terrainActive()) return;

        // The fields go in as x, y and z with alpha 1, so they act as red, green and blue; any
        // alpha LobbySky returns is dropped.
        Vector4f tinted = LobbySky.fogColor(new Vector4f(field_4034, field_4033, field_4032, 1.0F));
        field_4034 = tinted.x;
        field_4033 = tinted.y;
        field_4032 = tinted.z;
        // The clear colour is sent again from the tinted fields with alpha 0, so the background
        // clear matches the new fog colour.
        RenderSystem.clearColor(field_4034, field_4033, field_4032, 0.0F);
    }
}
