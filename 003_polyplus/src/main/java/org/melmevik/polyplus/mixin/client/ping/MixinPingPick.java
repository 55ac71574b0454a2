/*
 * Cancels a class_310 method at its head whenever PingInput.takesPickBlock() reports true, and
 * otherwise leaves it to run unchanged.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.class_310;

import org.melmevik.polyplus.client.ping.PingInput;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MixinPingPick {
    // skips the vanilla pick while the ping input takes it over
    @Inject(method = "method_1511", at = @At("HEAD"), cancellable = true)
    private void polyplus$yieldToPing(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body; when the check is false nothing here
        // touches the call.
        if (PingInput.takesPickBlock()) ci.cancel();
    }
}
