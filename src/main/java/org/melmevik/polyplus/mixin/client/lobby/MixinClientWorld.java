/*
 * Calls LobbyCapture.onLeave at the head of ClientLevel's m_99760164.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.multiplayer.ClientLevel;

import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Requests a lobby capture when the client world disconnects. */
@Mixin(ClientLevel.class)
public class MixinClientWorld {
	/**
	 * HEAD placement makes onLeave run before any of the vanilla method's body.
	 */
	@Inject(method = "m_99760164()V", at = @At("HEAD"))
	private void polyplus$captureBeforeDisconnect(CallbackInfo ci) {
		LobbyCapture.onLeave();
    }
}
