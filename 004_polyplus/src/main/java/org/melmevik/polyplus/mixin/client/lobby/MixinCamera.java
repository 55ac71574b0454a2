package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_757;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The field of view while the lobby is shown, and the field of view the level culls against.
 */
@Mixin(value = class_757.class, priority = 2000)
public class MixinCamera {
    /**
     * Runs on every call, lobby or not: LobbyScene.cameraFov shapes the value first, then
     * PauseStage.fov adjusts that result.
     */
    @ModifyReturnValue(method = "method_3196", at = @At("RETURN"))
    private float polyplus$lobbyFov(float fov) {
        return PauseStage.fov(LobbyScene.cameraFov(fov));
    }

    /**
     * With the lobby terrain active the original method never runs, and cameraFov gets 0f instead
     * of a vanilla value.
     */
    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyFov(CallbackInfoReturnable<Float> cir) {
        if (LobbyScene.terrainActive()) cir.setReturnValue(PauseStage.fov(LobbyScene.cameraFov(0f)));
    }

    /**
     * Lets the lobby widen the field of view used for culling.
     */
    @ModifyExpressionValue(method = "method_3188", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F", ordinal = 1))
    private float polyplus$lobbyCullingFov(float fov) {
        // ordinal = 1 picks the second Math.max(float, float) call in method_3188, so a change in
        // call order moves this hook.
        return LobbyScene.cullingFov(fov);
    }
}
