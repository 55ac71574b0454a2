/*
 * Stops a block entity from rendering when LobbyScene reports its position as unrevealed, by
 * cancelling the render call before any drawing happens.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_2586;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_824;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Block entities are not rendered while their column is still unrevealed in the lobby.
 */
@Mixin(class_824.class)
public class MixinLevelRenderer {
    @Inject(method = "method_3555", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyBlockEntity(class_2586 blockEntity, float partialTick, class_4587 poseStack, class_4597 bufferSource, CallbackInfo ci) {
        // Only two coordinates of the block entity's position are passed, so every block entity
        // sharing them gets the same answer, whatever its third coordinate.
        if (LobbyScene.unrevealed(blockEntity.method_11016().method_10263(), blockEntity.method_11016().method_10260())) {
            ci.cancel();
        }
    }
}
