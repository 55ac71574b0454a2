/*
 * Lets ping input take over the pick-block action. If PingInput.takesPickBlock returns true at the
 * start of pickBlockOrEntity, the call is cancelled and nothing is picked.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.client.ping.PingInput;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinPingPick {
    @Inject(
        method = "pickBlockOrEntity",
        at = @At("HEAD"),
        cancellable = true
    )
    private void polyplus$yieldToPing(CallbackInfo ci) {
        if (PingInput.takesPickBlock()) ci.cancel();
    }
}
