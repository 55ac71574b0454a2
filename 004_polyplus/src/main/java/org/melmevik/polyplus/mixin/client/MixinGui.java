package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_78163332;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_95462098;

import org.melmevik.polyplus.client.PolyPlusPauseConfig;
import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.gui.screens.Routed;
import org.melmevik.polyplus.client.gui.screens.ScreenRouter;
import org.melmevik.polyplus.client.gui.screens.settings.SettingsMemory;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.social.SocialOverlay;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor;
import org.melmevik.polyplus.privacy.PrivacyConsent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(Minecraft.class)
public class MixinGui {
	/**
	 * Pause "Open to LAN" → host the current world; every other screen passes through the pause,
	 * list and screen routers, and the title screen is swapped for the replacement main menu.
	 *
	 * @param screen the screen Minecraft is about to show, or null to close back into the game.
	 */
	@WrapMethod(method = "m_52715402")
	private void polyplus$replaceScreen(C_85740840 screen, Operation<Void> original) {
		// All three must hold. The original is then never called, so the requested C_78163332
		// screen is not shown.
		if (PolyPlusPauseConfig.getReplacePauseLanButton() && PrivacyConsent.allowsOnlineServices() && screen instanceof C_78163332) {
			SocialOverlay.INSTANCE.openHostCurrentWorld(ClientPlatform.INSTANCE.currentScreen());
			return;
		}

		// A close request may be turned back into a screen here.
		if (screen == null)
			screen = SettingsMemory.returning();

		// Order matters: PauseStage sees the pause-routed screen, and ScreenRouter sees it after
		// the list replacement.
		screen = PauseRouter.replace(screen);
		PauseStage.onScreen(screen);
		screen = MainMenuReplacement.replaceLists(screen);

		Routed routed = ScreenRouter.route(screen);
		// A consumed route shows nothing at all.
		if (routed.getConsumed()) return;
		screen = routed.getScreen();

		if (MainMenuReplacement.enabled() && polyplus$opensTitleScreen(screen)) {
			// Only one replacement menu is created; a repeated request is dropped.
			if (!MainMenuReplacement.alreadyOpen())
				original.call(MainMenuReplacement.create());
			return;
		}

		// Checked before original.call, so it sees the state from before the new screen is set.
		boolean leavingPause = PauseRouter.leaving(screen);
		original.call(screen);

		// Reset the attack delay once a pause screen hands focus back to the world.
		if (leavingPause) ((MinecraftAccessor) Minecraft.m_20213497()).polyplus$setAttackDelay(0);
	}

	@Unique
	private static boolean polyplus$opensTitleScreen(C_85740840 screen) {
		// && binds tighter: any C_95462098, or null while LobbyScene has no real player.
		return screen instanceof C_95462098 || screen == null && !LobbyScene.hasRealPlayer();
	}
}
