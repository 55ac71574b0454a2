package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Camera;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Polyplus: the lobby scene's camera FOV.
///
/// The FOV is routed through the lobby scene and the pause stage, and the
/// culling frustum uses the lobby scene's culling FOV.
@Mixin(value = Camera.class, priority = 2000)
public class MixinCamera {
    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float polyplus$lobbyFov(float fov) {
        // The lobby scene adjusts the vanilla FOV first, and the pause stage then adjusts that
        // result.
        return PauseStage.fov(LobbyScene.cameraFov(fov));
    }

    /// While the lobby terrain is active, the FOV comes from the scene alone and
    /// the vanilla calculation is skipped.
    @Inject(method = "calculateFov", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyFov(CallbackInfoReturnable<Float> cir) {
        if (LobbyScene.terrainActive()) {
            // Zero is passed as the base FOV because the vanilla calculation is skipped on this
            // path.
            cir.setReturnValue(PauseStage.fov(LobbyScene.cameraFov(0f)));
        }
    }

    /// The culling frustum's FOV is supplied by the lobby scene.
    @ModifyExpressionValue(method = "createProjectionMatrixForCulling", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F"))
    private float polyplus$lobbyCullingFov(float fov) {
        // This replaces the result of the Math.max call, so the culling frustum can use a
        // different FOV from the rendered one.
        return LobbyScene.cullingFov(fov);
    }
}
