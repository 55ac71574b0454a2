/*
 * Hooks the return values of two static methods: every fog result, along with its fog type, goes
 * through LobbyScene.shapeFog, while the returned colour is swapped for LobbySky's only during
 * active lobby terrain.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_4184;
import net.minecraft.class_758;
import net.minecraft.class_9958;

import org.joml.Vector4f;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The fog is shaped by the lobby, and takes the lobby's colour while the lobby terrain is active.
 */
@Mixin(class_758.class)
public class MixinFogRenderer {
    @ModifyReturnValue(method = "method_3211", at = @At("RETURN"))
    private static class_9958 polyplus$shapeLobbyFog(class_9958 fog, class_4184 camera, class_758.class_4596 fogType) {
        // Unlike the colour hook, there is no terrainActive check here, so shapeFog sees every
        // result and decides itself whether to change it.
        return LobbyScene.shapeFog(fog, fogType);
    }

    @ModifyReturnValue(method = "method_62185", at = @At("RETURN"))
    private static Vector4f polyplus$lobbyFogColor(Vector4f color) {
        // Outside the lobby, the original vector passes back untouched.
        return LobbyScene.terrainActive() ? LobbySky.fogColor(color) : color;
    }
}
