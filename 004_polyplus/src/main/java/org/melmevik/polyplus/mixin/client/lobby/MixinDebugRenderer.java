/*
 * Cancels two render methods of the targeted class at their start whenever LobbyScene reports the
 * lobby terrain active, so neither draws that frame.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_863;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The debug overlays are not drawn while the lobby terrain is active.
 */
@Mixin(class_863.class)
public class MixinDebugRenderer {
    @Inject(method = {"method_23099", "method_62351"}, at = @At("HEAD"), cancellable = true)
    private void polyplus$hideInLobby(CallbackInfo ci) {
        // The check runs on every call, so drawing resumes as soon as terrainActive turns false.
        if (LobbyScene.terrainActive()) ci.cancel();
    }
}
