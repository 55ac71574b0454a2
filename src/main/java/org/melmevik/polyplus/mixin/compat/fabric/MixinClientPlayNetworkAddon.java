/*
 * Stops Fabric's networking addon from firing its client-play init event while LobbyCompat asks
 * for a quiet connection, so listeners on that event are not run.
 */
package org.melmevik.polyplus.mixin.compat.fabric;

import org.melmevik.polyplus.client.lobby.LobbyCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Fabric's client-play init event while the lobby connection is kept quiet.
 */
@Pseudo
@Mixin(targets = "net.fabricmc.fabric.impl.networking.client.ClientPlayNetworkAddon", remap = false)
public class MixinClientPlayNetworkAddon {
    @Inject(method = "invokeInitEvent", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void polyplus$quietLobbyConnection(CallbackInfo ci) {
        // The check runs on each call, so it follows LobbyCompat's current state. When
        // quietConnection is false, Fabric's method runs as normal.
        if (LobbyCompat.quietConnection()) ci.cancel();
    }
}
