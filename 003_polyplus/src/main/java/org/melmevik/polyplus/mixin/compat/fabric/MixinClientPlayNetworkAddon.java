/*
 * Suppresses the Fabric client networking init event while LobbyCompat reports a quiet connection.
 */
package org.melmevik.polyplus.mixin.compat.fabric;

import org.melmevik.polyplus.client.lobby.LobbyCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net/fabricmc/fabric/impl/networking/client/ClientPlayNetworkAddon", remap = false)
public class MixinClientPlayNetworkAddon {
    @Inject(method = "invokeInitEvent", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void polyplus$quietLobbyConnection(CallbackInfo ci) {
        // The cancel happens before any of invokeInitEvent runs; when quietConnection is false the
        // event fires as usual.
        if (LobbyCompat.quietConnection()) ci.cancel();
    }
}
