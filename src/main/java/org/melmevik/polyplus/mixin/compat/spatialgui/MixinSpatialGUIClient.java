/*
 * Makes the SpatialGUI client skip hooking screens while the lobby scene is showing, by forcing
 * shouldHookScreen to return false; otherwise the original method runs.
 */
package org.melmevik.polyplus.mixin.compat.spatialgui;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "org.tastytrash.spatialGUI.client.SpatialGUIClient", remap = false)
public class MixinSpatialGUIClient {
    /**
     * With require = 0, loading continues even if shouldHookScreen is not found in the target
     * class.
     */
    @Inject(method = "shouldHookScreen", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polyplus$skipLobby(CallbackInfoReturnable<Boolean> cir) {
        if (LobbyScene.showing()) {
            cir.setReturnValue(false);
        }
    }
}
