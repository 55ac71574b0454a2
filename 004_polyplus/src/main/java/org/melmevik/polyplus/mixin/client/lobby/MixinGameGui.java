package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_97866173;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The lobby is a clean shot of the world: the HUD is skipped while the lobby terrain is active or the pause stage hides it. */
@Mixin(C_97866173.class)
public class MixinGameGui {
	@Inject(method = "m_94668477", at = @At("HEAD"), cancellable = true)
	private void polyplus$hideLobbyHud(CallbackInfo ci) {
		if (LobbyScene.terrainActive() || PauseStage.hidesHud()) {
			// This call still runs before the cancel, so the step is kept even though the rest of
			// the HUD method is skipped.
			Minecraft.m_20213497().f_19113424.m_21822970();
			ci.cancel();
		}
	}
}
