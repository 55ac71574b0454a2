/*
 * Hooks the server's full save so that the lobby capture hears about each save.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.server.MinecraftServer;

import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Polyplus: notify the lobby capture after every world save.
@Mixin(MinecraftServer.class)
public class MixinMinecraftServer {
    /**
     * Injected at RETURN, so the hook runs after the save's work finishes; the boolean result is
     * never read, so the capture is notified whether the save returned true or false.
     */
    @Inject(method = "saveEverything(ZZZ)Z", at = @At("RETURN"))
    private void polyplus$captureAfterSave(boolean suppressLog, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir) {
        LobbyCapture.onWorldSaved();
    }
}
