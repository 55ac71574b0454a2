/*
 * Cancels three wWaypoints sharing-connection announcement methods at their head, gated on the
 * paid flag from SharingAuthService's current snapshot.
 */
package org.melmevik.polyplus.mixin.compat.wwaypoints;

// Suppress the sharing connection toasts (connected / dropped / exhausted) when the user
// has no paid sharing access.
@com.moulberry.mixinconstraints.annotations.IfModLoaded(value = "wwaypoints", minVersion = "0.8.1")
@org.spongepowered.asm.mixin.Pseudo
@org.spongepowered.asm.mixin.Mixin(targets = "com.wwaypoints.client.sharing.SharingLiveConnection", remap = false)
public class MixinSharingLiveConnection {

    @org.spongepowered.asm.mixin.injection.Inject(method = {"announceConnected", "announceDropped", "announceExhausted"}, at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true, remap = false)
    private void polyplus$skipToastWithoutSharing(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // The snapshot is read on every announcement, so the toasts return as soon as it reports
        // paid; cancelling skips the whole method body.
        if (!com.wwaypoints.client.sharing.SharingAuthService.get().snapshot().paid()) ci.cancel();
    }
}
