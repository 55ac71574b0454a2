package org.melmevik.polyplus.mixin.compat.renderscale;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps RenderScale at its native factor while the lobby shows. Once the scaled target has been set up, a
 * setShouldScale(true) during the lobby is skipped together with the setShouldScale(false) that follows it, and the
 * render target is resized whenever the lobby starts or stops showing.
 */
@Pseudo
@Mixin(targets = "dev.zelo.renderscale.RenderScale", remap = false)
public abstract class MixinRenderScaleLobby {
    /**
     * The lobby state at the last updateDynamicScale; starts false, so a lobby already showing
     * triggers one resize.
     */
    @Unique
    private boolean polyplus$lobbyNative;
    /**
     * Set by the first setShouldScale(true), which is never skipped, so the scaled target is set
     * up at least once.
     */
    @Unique
    private boolean polyplus$targetReady;
    /**
     * Pairs a skipped setShouldScale(true) with the next setShouldScale(false), which is then
     * skipped as well.
     */
    @Unique
    private boolean polyplus$skippedScale;

    @Shadow
    public abstract void resizeRenderTarget();

    @Inject(
            method = "getRenderScaleFactor",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void polyplus$nativeLobby(CallbackInfoReturnable<Double> cir) {
        if (LobbyScene.showing()) {
            // A factor of 1.0 renders the lobby at native resolution.
            cir.setReturnValue(1.0D);
        }
    }

    @Inject(
            method = "setShouldScale",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void polyplus$keepLobbyTarget(boolean shouldScale, CallbackInfo ci) {
        if (shouldScale) {
            // Recomputed on every true call, so a true outside the lobby clears an earlier skip.
            this.polyplus$skippedScale = this.polyplus$targetReady && LobbyScene.showing();
            this.polyplus$targetReady = true;
            if (this.polyplus$skippedScale) {
                ci.cancel();
            }
            return;
        }

        // A false with no skipped true before it runs normally.
        if (this.polyplus$skippedScale) {
            this.polyplus$skippedScale = false;
            ci.cancel();
        }
    }

    @Inject(
            method = "updateDynamicScale",
            at = @At("RETURN"),
            require = 0
    )
    private void polyplus$resizeForLobby(CallbackInfo ci) {
        boolean lobby = LobbyScene.showing();
        // Resizes only on a transition; repeated calls in the same state do nothing.
        if (lobby == this.polyplus$lobbyNative) {
            return;
        }
        this.polyplus$lobbyNative = lobby;
        // The lobby state changed, so the render target is resized for the new scale factor.
        this.resizeRenderTarget();
    }
}
