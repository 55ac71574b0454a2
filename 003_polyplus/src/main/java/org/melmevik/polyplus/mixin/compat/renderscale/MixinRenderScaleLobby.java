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

// Render the lobby at native resolution: hold RenderScale's factor at 1.0
// while the lobby shows, and resize its target whenever the lobby appears or
// goes away. require = 0: a miss only leaves RenderScale scaling the lobby.
@Pseudo
@Mixin(targets = "dev.zelo.renderscale.RenderScale", remap = false)
public abstract class MixinRenderScaleLobby {
	/**
	 * Lobby state seen at the last updateDynamicScale; it starts false, so the first lobby update
	 * triggers a resize.
	 */
	@Unique private boolean polyplus$lobbyNative;
	/**
	 * Set by the first setShouldScale(true); that first enable is never skipped.
	 */
	@Unique private boolean polyplus$targetReady;
	/**
	 * True only between a skipped enable and the disable paired with it.
	 */
	@Unique private boolean polyplus$skippedScale;

	@Shadow
	public abstract void resizeRenderTarget();

	@Inject(method = "getRenderScaleFactor", at = @At("HEAD"), cancellable = true, require = 0)
	private void polyplus$nativeLobby(CallbackInfoReturnable<Double> cir) {
		if (LobbyScene.showing()) cir.setReturnValue(1.0d);
	}

	// Once the target has been set up, skip enabling scaling while the lobby
	// shows, and skip the matching disable that follows.
	@Inject(method = "setShouldScale", at = @At("HEAD"), cancellable = true, require = 0)
	private void polyplus$keepLobbyTarget(boolean shouldScale, CallbackInfo ci) {
		if (shouldScale) {
			// Skip only from the second enable on, and only while the lobby shows.
			polyplus$skippedScale = polyplus$targetReady && LobbyScene.showing();
			polyplus$targetReady = true;
			if (polyplus$skippedScale) ci.cancel();
		} else if (polyplus$skippedScale) {
			polyplus$skippedScale = false;
			ci.cancel();
		}
	}

	@Inject(method = "updateDynamicScale", at = @At("RETURN"), require = 0)
	private void polyplus$resizeForLobby(CallbackInfo ci) {
		boolean lobby = LobbyScene.showing();
		// Resize only when the lobby starts or stops showing, not on every update.
		if (lobby == polyplus$lobbyNative) return;
		polyplus$lobbyNative = lobby;
		resizeRenderTarget();
	}
}
