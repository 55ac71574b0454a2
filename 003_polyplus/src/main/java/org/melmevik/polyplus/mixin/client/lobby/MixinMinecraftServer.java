/*
 * LobbyCapture.onWorldSaved is called after each return from method_39218(ZZZ)Z, whatever boolean
 * it returns and whichever flags were passed. The injector only observes; it never changes the
 * returned value.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.server.MinecraftServer;

import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public class MixinMinecraftServer {
    @Inject(method = "method_39218(ZZZ)Z", at = @At("RETURN"))
    private void polyplus$captureAfterSave(boolean suppressLogs, boolean flush, boolean force, CallbackInfoReturnable<Boolean> cir) {
        LobbyCapture.onWorldSaved();
    }
}
