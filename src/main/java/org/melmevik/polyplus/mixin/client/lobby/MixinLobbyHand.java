package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: hide the first-person hands and held items while the lobby terrain
/// is active or the lobby owns the frame.
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class MixinLobbyHand {
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyHand(CallbackInfo ci) {
        // Either condition hides them; cancelling at the head skips the hands and the held items
        // together.
        if (LobbyScene.terrainActive() || LobbyScene.ownsFrame()) {
            ci.cancel();
        }
    }
}
