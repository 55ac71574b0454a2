package org.melmevik.polyplus.mixin.compat.polytime;

import net.minecraft.client.ClientClockManager;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the real totalTicks while the lobby terrain is active, bypassing any later change to this method's result
 * such as PolyTime's clock override.
 */
@Mixin(ClientClockManager.ClientClockInstance.class)
public class MixinPolyTimeClockInstance {
    /**
     * The stored tick count that the lobby returns directly.
     */
    @Shadow
    private long totalTicks;

    @Inject(
            method = "totalTicks",
            at = @At("HEAD"),
            cancellable = true
    )
    private void polyplus$lobbyClock(CallbackInfoReturnable<Long> cir) {
        // Returning at HEAD skips the method body and any later injection into it; outside the
        // lobby terrain the call runs unchanged.
        if (LobbyScene.terrainActive()) {
            cir.setReturnValue(this.totalTicks);
        }
    }
}
