package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The sky colour takes the lobby's tint while the lobby terrain is active.
 */
@Mixin(ClientLevel.class)
public class MixinClientLevel {
    @ModifyReturnValue(method = "method_23777", at = @At("RETURN"))
    private int polyplus$lobbySkyColor(int color) {
        // Outside the lobby terrain the vanilla colour comes back unchanged. Inside it, skyColor
        // gets that colour as its input.
        return LobbyScene.terrainActive() ? LobbySky.skyColor(color) : color;
    }
}
