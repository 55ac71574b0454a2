/*
 * Cancels method_23099 of class_863 at its head whenever LobbyScene.terrainActive() is true.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_4604;
import net.minecraft.class_863;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the debug renderers while the lobby terrain is active.
 */
@Mixin(class_863.class)
public class MixinDebugRenderer {

    @Inject(method = "method_23099", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideInLobby(class_4604 frustum, double camX, double camY, double camZ,
                                      float partialTicks, CallbackInfo ci) {
        // Cancelling at HEAD skips the entire body for that call, whatever the frustum and camera
        // arguments; with the terrain inactive, the method runs as normal.
        if (LobbyScene.terrainActive()) ci.cancel();
    }
}
