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
 * Adjusts the camera FOV and the frustum-culling FOV for the pause-menu lobby.
 */
@Mixin(value = class_757.class, priority = 2000)
public class MixinCamera {

    @ModifyReturnValue(method = "method_3196", at = @At("RETURN"))
    private float polyplus$lobbyFov(float fov) {
        // Lobby dolly first, pause-stage FOV last.
        return PauseStage.fov(LobbyScene.cameraFov(fov));
    }

    // While the lobby terrain is active, the FOV is computed from the lobby alone.
    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyFov(CallbackInfoReturnable<Float> cir) {
        if (LobbyScene.terrainActive()) {
            // Vanilla FOV is never computed on this path, so 0 is passed as the base. The result
            // then depends only on the lobby and the pause stage.
            cir.setReturnValue(PauseStage.fov(LobbyScene.cameraFov(0.0F)));
        }
    }

    /**
     * Hooks the result of Math.max, the capped expanded FOV, so the lobby can replace the FOV used
     * for culling.
     */
    @ModifyExpressionValue(
        method = "method_74751",
        at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F")
    )
    private float polyplus$lobbyCullingFov(float cappedExpandedFov) {
        return LobbyScene.cullingFov(cappedExpandedFov);
    }
}
