package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: keep the lobby scene as the backdrop. While the scene is showing,
/// screens skip drawing the vanilla panorama over it.
@Mixin(Screen.class)
public class MixinScreen {
    @Inject(method = "extractPanorama", at = @At("HEAD"), cancellable = true)
    private void polyplus$keepLobbyBackdrop(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo ci) {
        // Only the panorama is skipped; the rest of the screen still draws over the lobby scene.
        if (LobbyScene.showing()) {
            ci.cancel();
        }
    }
}
