/*
 * Rewrites the colour vector returned by method_23777 of class_638. While
 * LobbyScene.terrainActive() is true, the result of LobbySky.skyColor replaces it; otherwise the
 * original value passes through unchanged on every call.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_243;
import net.minecraft.class_638;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_638.class)
public class MixinClientLevel {

    @ModifyReturnValue(method = "method_23777", at = @At("RETURN"))
    private class_243 polyplus$lobbySkyColor(class_243 color) {
        return LobbyScene.terrainActive() ? LobbySky.skyColor(color) : color;
    }
}
