/*
 * While LobbyAmbience.holdsMusic() is true, this mixin cancels MusicManager.method_18669 at its
 * head so none of its body runs. Once holdsMusic() returns false, the method runs normally again.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.sounds.MusicManager;

import org.melmevik.polyplus.client.lobby.LobbyAmbience;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public class MixinMusicManager {
    @Inject(method = "method_18669", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdForLobbyAmbience(CallbackInfo ci) {
        if (LobbyAmbience.holdsMusic()) {
            ci.cancel();
        }
    }
}
