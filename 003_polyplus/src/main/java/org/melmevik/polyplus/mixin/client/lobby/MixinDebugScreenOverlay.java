/*
 * Cancels method_67545 of class_340 at its head while LobbyScene reports the lobby terrain active.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_340;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the debug-overlay crosshair while the lobby terrain is active.
 */
@Mixin(class_340.class)
public class MixinDebugScreenOverlay {

    @Inject(method = "method_67545", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyCrosshair(CallbackInfo ci) {
        // The check runs on every call, so normal behaviour resumes as soon as the terrain goes
        // inactive.
        if (LobbyScene.terrainActive()) ci.cancel();
    }
}
