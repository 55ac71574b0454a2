/*
 * Short-circuits SpatialGUI's static shouldHookScreen predicate from LobbyScene state.
 */
package org.melmevik.polyplus.mixin.compat.spatialgui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skip SpatialGUI screen hooking while the lobby is showing.
 */
@Pseudo
@Mixin(targets = "org.tastytrash.spatialGUI.client.SpatialGUIClient", remap = false)
public class MixinSpatialGUIClient {
    /**
     * require = 0 means a missing target method leaves the game running without this hook.
     */
    @Inject(method = "shouldHookScreen", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polyplus$skipLobby(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels the original at HEAD; otherwise its body runs
        // unchanged.
        if (org.melmevik.polyplus.client.lobby.LobbyScene.showing()) cir.setReturnValue(false);
    }
}
