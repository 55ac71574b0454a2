package org.melmevik.polyplus.mixin.compat.entityculling;

import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps entityculling from culling entities while the lobby scene is rendering,
 * by marking every entity as ignoring culling. Outside the scene it defers to the
 * original logic, so normal culling is untouched. Both targets are optional, so
 * absence on other versions is simply skipped.
 */
@Pseudo
@Mixin(targets = {
    "dev.tr7zw.entityculling.NMSCullingHelper",
    "dev.tr7zw.entityculling.util.NMSCullingHelper"
}, remap = false)
public class MixinNMSCullingHelper {
    @Inject(method = "ignoresCulling", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepLobbyEntities(CallbackInfoReturnable<Boolean> cir) {
        // This only ever forces true. When the lobby is not rendering, nothing is set and the
        // original ignoresCulling decides. The injector reads no arguments, so it fits either
        // target class.
        if (LobbyApi.isRendering()) cir.setReturnValue(true);
    }
}
