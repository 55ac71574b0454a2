/*
 * Cancels C_35412243.m_03415899 before it runs whenever LobbyScene reports active terrain or frame
 * ownership.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.unmapped.C_35412243;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The first-person hand is not drawn in the lobby. */
@Mixin(C_35412243.class)
public class MixinLobbyHand {
    @Inject(method = "m_03415899", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyHand(CallbackInfo ci) {
        // Either condition alone is enough; vanilla runs only when both are false.
        if (LobbyScene.terrainActive() || LobbyScene.ownsFrame()) ci.cancel();
    }
}
