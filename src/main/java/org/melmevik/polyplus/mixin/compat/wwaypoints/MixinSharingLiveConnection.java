/*
 * Cancels the connected, dropped and exhausted announcements of the wWaypoints live sharing
 * connection unless the sharing auth snapshot reports a paid account. The mixin applies only when
 * wwaypoints 0.8.1 or newer is loaded.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

import com.moulberry.mixinconstraints.annotations.IfModLoaded;
import com.wwaypoints.client.sharing.SharingAuthService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded(value = "wwaypoints", minVersion = "0.8.1")
@Pseudo
@Mixin(targets = "com.wwaypoints.client.sharing.SharingLiveConnection", remap = false)
public class MixinSharingLiveConnection {

    @Inject(
        method = { "announceConnected", "announceDropped", "announceExhausted" },
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void polyplus$skipToastWithoutSharing(CallbackInfo ci) {
        // The snapshot is read on every announcement, so a change in paid state counts from the
        // next call onward.
        if (!SharingAuthService.get().snapshot().paid()) ci.cancel();
    }
}
