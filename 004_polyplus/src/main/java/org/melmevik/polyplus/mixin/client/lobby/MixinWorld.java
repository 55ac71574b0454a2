package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.unmapped.C_64041439;
import net.minecraft.unmapped.C_94584382;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While the lobby terrain is active, the sky colour comes from the lobby sky. */
@Mixin(C_64041439.class)
public class MixinWorld {
    @ModifyReturnValue(method = "m_22745506", at = @At("RETURN"))
    private C_94584382 polyplus$lobbySkyColor(C_94584382 vec) {
        // Outside the lobby terrain the vanilla colour is returned untouched. Inside, LobbySky
        // receives it as its input.
        return LobbyScene.terrainActive() ? LobbySky.skyColor(vec) : vec;
    }
}
