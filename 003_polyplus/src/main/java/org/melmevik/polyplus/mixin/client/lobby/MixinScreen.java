/*
 * While LobbyScene.showing() is true, this mixin cancels class_437.method_57728 at its head, so
 * none of that method's drawing happens. Otherwise the original method runs unchanged.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public class MixinScreen {
    @Inject(method = "method_57728", at = @At("HEAD"), cancellable = true)
    private void polyplus$keepLobbyBackdrop(class_332 graphics, float partialTick, CallbackInfo ci) {
        if (LobbyScene.showing()) {
            ci.cancel();
        }
    }
}
