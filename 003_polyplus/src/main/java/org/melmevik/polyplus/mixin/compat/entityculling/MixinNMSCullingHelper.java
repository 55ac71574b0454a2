/*
 * Makes the entity culling helper report that entities ignore culling while LobbyApi says the
 * lobby is rendering, so no entity is culled then.
 */
package org.melmevik.polyplus.mixin.compat.entityculling;

import org.melmevik.polyplus.api.lobby.LobbyApi;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {
    "dev/tr7zw/entityculling/NMSCullingHelper",
    "dev/tr7zw/entityculling/util/NMSCullingHelper"
}, remap = false)
public class MixinNMSCullingHelper {
    @Inject(method = "ignoresCulling", at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private static void polyplus$keepLobbyEntities(CallbackInfoReturnable<Boolean> cir) {
        // Outside lobby rendering this hook does nothing, and the helper's own check decides.
        if (LobbyApi.isRendering()) {
            cir.setReturnValue(true);
        }
    }
}
