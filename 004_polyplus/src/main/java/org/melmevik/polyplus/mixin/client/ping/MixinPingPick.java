/*
 * Cancels m_20685309 on Minecraft at its start whenever PingInput.takesPickBlock() returns true;
 * otherwise the call runs unchanged.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.client.ping.PingInput;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the pick-block action when the ping input takes it.
 */
@Mixin(Minecraft.class)
public class MixinPingPick {

    /**
     * cancellable = true is what allows ci.cancel() to return from the target at once, skipping
     * its body.
     */
    @Inject(method = "m_20685309", at = @At("HEAD"), cancellable = true)
    private void polyplus$yieldToPing(CallbackInfo ci) {
        if (PingInput.takesPickBlock()) ci.cancel();
    }
}
