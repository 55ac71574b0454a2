/*
 * Lets LobbySoundGate decide, at the start of each method_19650 call on class_4224, whether that
 * call runs.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_4224;

import org.melmevik.polyplus.client.lobby.LobbySoundGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the lobby sound gate hold back a channel's start.
 */
@Mixin(class_4224.class)
public class MixinChannel {

    @Inject(method = "method_19650", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyStart(CallbackInfo ci) {
        // A true result cancels the call so none of its body runs; false leaves it untouched.
        if (LobbySoundGate.play((class_4224) (Object) this)) ci.cancel();
    }
}
