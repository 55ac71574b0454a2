/*
 * Makes the Distant Horizons client world classes answer a level lookup with null when
 * DhLobbyGuard reports the given level wrapper as the lobby, before the lookup's own body runs.
 */
package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.melmevik.polyplus.compat.distanthorizons.DhLobbyGuard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keep DH from loading or returning a level for the lobby world.
@Pseudo
@Mixin(targets = {
    "com/seibel/distanthorizons/core/world/DhClientWorld",
    "com/seibel/distanthorizons/core/world/DhClientServerWorld"
}, remap = false)
public abstract class MixinDhClientWorlds {
    // The three descriptors span both target classes, and a require and expect of zero let the
    // mixin apply even where a descriptor matches nothing.
    @Inject(method = {
        "getOrLoadLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientLevel;",
        "getLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientLevel;",
        "getOrLoadLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientServerLevel;"
    }, at = @At("HEAD"), cancellable = true, remap = false, require = 0, expect = 0)
    private void polyplus$noLobbyLevel(@Coerce Object level, CallbackInfoReturnable<Object> cir) {
        if (DhLobbyGuard.isLobby(level)) {
            // Setting a return value cancels the call, so the caller gets null and no level is
            // created; any other level goes through the original lookup.
            cir.setReturnValue(null);
        }
    }
}
