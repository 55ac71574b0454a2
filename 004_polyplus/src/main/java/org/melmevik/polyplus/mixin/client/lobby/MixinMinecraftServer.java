/*
 * Calls LobbyCapture.onWorldSaved each time MinecraftServer's m_77839607 returns.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.server.MinecraftServer;

import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the lobby capture once the integrated server has saved the world. */
@Mixin(MinecraftServer.class)
public class MixinMinecraftServer
{
	/**
	 * The silent argument is ignored, so silent and non-silent saves both notify the capture, and
	 * only after the method body finishes.
	 */
	@Inject(method = "m_77839607(Z)V", at = @At("RETURN"))
	private void polyplus$captureAfterSave(boolean silent, CallbackInfo ci) {
		LobbyCapture.onWorldSaved();
    }
}
