package org.melmevik.polyplus.mixin.client.lobby;

import com.mojang.blaze3d.audio.Channel;

import org.melmevik.polyplus.client.lobby.LobbySoundGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Polyplus: hold a sound's start when the lobby sound gate claims it; the
/// vanilla start is then cancelled.
@Mixin(Channel.class)
public class MixinChannel {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void polyplus$holdLobbyStart(CallbackInfo ci) {
        // A true result means the gate has claimed the channel, so the vanilla start is cancelled.
        if (LobbySoundGate.play((Channel) (Object) this)) {
            ci.cancel();
        }
    }
}
