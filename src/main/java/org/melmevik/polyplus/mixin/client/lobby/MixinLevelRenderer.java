/*
 * Passes the field_62646 contents of the LevelRenderState to LobbyScene once method_74314 returns.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides unrevealed lobby block entities after block-entity extraction.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer {

    @Inject(method = "method_74314", at = @At("RETURN"))
    private void polyplus$hideLobbyBlockEntities(Camera camera, float partialTickTime,
                                                 LevelRenderState data, CallbackInfo ci) {
        // Running at RETURN means the method has finished filling data, so LobbyScene sees every
        // entry added in this call; the call is made on every invocation, lobby or not.
        LobbyScene.hideUnrevealedBlockEntities(data.field_62646);
    }
}
