/*
 * Cancels C_51879532.m_65302345 at its head whenever LobbyAmbience says music is held.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.unmapped.C_51879532;

import org.melmevik.polyplus.client.lobby.LobbyAmbience;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Holds back vanilla music while the lobby ambience wants it silent. */
@Mixin(C_51879532.class)
public class MixinMusicManager {
    @Inject(
        method = "m_65302345",
        at = @At("HEAD"),
        cancellable = true
    )
    private void polyplus$holdForLobbyAmbience(CallbackInfo ci) {
        // When holdsMusic is false, vanilla music handling runs unchanged.
        if (LobbyAmbience.holdsMusic()) ci.cancel();
    }
}
