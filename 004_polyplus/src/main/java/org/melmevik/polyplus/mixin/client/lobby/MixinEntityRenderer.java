package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.unmapped.C_53593123;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lobby shadows: while the lobby terrain is active, entity shadows are always drawn and their reach is set by the lobby scene.
 */
@Mixin(C_53593123.class)
public class MixinEntityRenderer {
    @ModifyExpressionValue(method = "m_33586647", at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_76792751;f_53941007:Z"))
    private boolean polyplus$forceLobbyShadows(boolean original) {
        // OR rather than AND: the lobby forces shadows on but never turns them off.
        return LobbyScene.terrainActive() || original;
    }

    @ModifyExpressionValue(method = "m_33586647", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_32232284;m_82523525(DDD)D"))
    private double polyplus$extendLobbyShadows(double original) {
        // LobbyScene receives the vanilla reach every time, so it decides when to keep it and when
        // to replace it.
        return LobbyScene.shadowDistance(original);
    }
}
