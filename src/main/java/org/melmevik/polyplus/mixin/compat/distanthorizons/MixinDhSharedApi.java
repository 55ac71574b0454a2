/*
 * Cancels Distant Horizons' applyChunkUpdate at its start when the target level is the lobby, so
 * DH does nothing with chunk updates for that level. DhLobbyGuard decides which level counts as
 * the lobby.
 */
package org.melmevik.polyplus.mixin.compat.distanthorizons;

import org.melmevik.polyplus.compat.distanthorizons.DhLobbyGuard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops chunk updates for the lobby level before DH applies them.
 * <p>
 * This is a second safety layer next to {@link MixinDhClientWorlds}.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.SharedApi", remap = false)
public abstract class MixinDhSharedApi {
    @Inject(
        method = "applyChunkUpdate(Lcom/seibel/distanthorizons/core/wrapperInterfaces/chunk/IChunkWrapper;Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;Z)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0,
        expect = 0
    )
    private void polyplus$ignoreLobbyChunks(@Coerce Object chunk, @Coerce Object level, boolean waitForLoadedWorld, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body for lobby levels. Updates for any other
        // level run unchanged.
        if (DhLobbyGuard.isLobby(level)) ci.cancel();
    }
}
