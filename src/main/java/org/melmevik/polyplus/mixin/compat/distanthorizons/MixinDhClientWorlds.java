package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.melmevik.polyplus.compat.distanthorizons.DhLobbyGuard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Direct Distant Horizons lobby isolation.
 * <p>
 * The three world API methods that create or return a client level return
 * {@code null} for the lobby level.
 */
@Pseudo
@Mixin(targets = {
    "com.seibel.distanthorizons.core.world.DhClientWorld",
    "com.seibel.distanthorizons.core.world.DhClientServerWorld"
}, remap = false)
public abstract class MixinDhClientWorlds {
    /**
     * Keeps DH from loading or handing out a level for the lobby.
     */
    @Inject(
        method = {
            "getOrLoadLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientLevel;",
            "getLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientLevel;",
            "getOrLoadLevel(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;)Lcom/seibel/distanthorizons/core/level/DhClientServerLevel;"
        },
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0,
        expect = 0
    )
    private void polyplus$noLobbyLevel(@Coerce Object level, CallbackInfoReturnable<Object> cir) {
        // Setting a return value at HEAD cancels the method, so DH never loads or creates the
        // lobby level and callers get null. Other levels fall through untouched. With require and
        // expect at 0, any of the three signatures can be missing without failing.
        if (DhLobbyGuard.isLobby(level)) cir.setReturnValue(null);
    }
}
