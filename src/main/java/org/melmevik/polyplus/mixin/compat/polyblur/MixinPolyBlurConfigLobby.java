package org.melmevik.polyplus.mixin.compat.polyblur;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces PolyBlur's isEnabled() to false while the lobby terrain is active or the lobby shows, so PolyBlur does not
 * blur the lobby background.
 */
@Pseudo
@Mixin(targets = "org.melmevik.polyblur.client.PolyBlurConfig", remap = false)
public class MixinPolyBlurConfigLobby {
    @Inject(
            method = "isEnabled",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0,
            expect = 0
    )
    private void polyplus$sharpLobby(CallbackInfoReturnable<Boolean> cir) {
        if (LobbyScene.terrainActive() || LobbyScene.showing()) {
            // Only ever forces false; outside the lobby the original method decides.
            cir.setReturnValue(false);
        }
    }
}
