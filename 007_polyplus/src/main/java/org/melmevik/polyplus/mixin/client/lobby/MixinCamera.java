/*
 * Routes the float returned by class_757's method_3196 through LobbyScene and then PauseStage, and
 * lets LobbyScene rewrite a Math.max result inside method_3188. While LobbyScene.terrainActive()
 * is true, the head injection supplies the return value before any of the method's own code runs.
 */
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

@Mixin(value = class_757.class, priority = 2000)
public class MixinCamera {
    /**
     * Outside the lobby terrain, the normal result goes first to LobbyScene.cameraFov and then to
     * PauseStage.fov, so the pause-screen adjustment is layered on top of the lobby one.
     */
    @ModifyReturnValue(method = "method_3196", at = @At("RETURN"))
    private float polyplus$lobbyFov(float original) {
        return PauseStage.fov(LobbyScene.cameraFov(original));
    }

    // While the lobby terrain is active, the FOV comes from the lobby scene alone.
    @Inject(method = "method_3196", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyFov(CallbackInfoReturnable<Float> cir) {
        if (LobbyScene.terrainActive()) {
            // Passing 0f means cameraFov gets no value from the method itself here, so the lobby
            // scene must produce the whole FOV on its own.
            cir.setReturnValue(PauseStage.fov(LobbyScene.cameraFov(0f)));
        }
    }

    /**
     * Every Math.max(float, float) call in method_3188 is matched, since no ordinal is given, and
     * each result is replaced by LobbyScene.cullingFov's answer.
     */
    @ModifyExpressionValue(method = "method_3188",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(FF)F"))
    private float polyplus$lobbyCullingFov(float original) {
        return LobbyScene.cullingFov(original);
    }
}
