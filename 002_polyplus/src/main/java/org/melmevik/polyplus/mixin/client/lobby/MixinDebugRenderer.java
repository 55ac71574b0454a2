/*
 * Cancels the debug renderer's gizmo emission at its head whenever the lobby scene reports its
 * terrain active; otherwise vanilla runs unchanged.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.DebugRenderer;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: no debug gizmos while the lobby terrain is active.
@Mixin(DebugRenderer.class)
public class MixinDebugRenderer {
    @Inject(method = "emitGizmos", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideInLobby(Frustum frustum, double camX, double camY, double camZ, float partialTicks, CallbackInfo ci) {
        // Checked on every call and nothing is stored here, so gizmos come back on the first frame
        // after terrainActive turns false.
        if (LobbyScene.terrainActive()) {
            ci.cancel();
        }
    }
}
