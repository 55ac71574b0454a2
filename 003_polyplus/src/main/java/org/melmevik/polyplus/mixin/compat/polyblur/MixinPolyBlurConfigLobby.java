package org.melmevik.polyplus.mixin.compat.polyblur;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keep the lobby sharp: report PolyBlur as disabled while the lobby terrain
// is active or the lobby is showing.
@Pseudo
@Mixin(targets = "org.melmevik.polyblur.client.PolyBlurConfig", remap = false)
public class MixinPolyBlurConfigLobby {
    /**
     * Cancelled at HEAD, so PolyBlur's own setting is not read while either lobby condition holds.
     */
    @Inject(method = "isEnabled", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$sharpLobby(CallbackInfoReturnable<Boolean> cir) {
        // Outside both conditions, the original return value stands.
        if (!LobbyScene.terrainActive() && !LobbyScene.showing()) return;
        cir.setReturnValue(false);
    }
}
