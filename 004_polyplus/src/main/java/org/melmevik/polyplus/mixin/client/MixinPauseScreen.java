/*
 * Changes the pause screen C_55401126 in three places. After m_41805697 finishes, button id 7 gets
 * the polyplus.hostWorld text and PauseMenuPanel adds its buttons. Before m_30778170 handles a
 * press, PauseMenuPanel.onLegacyButton sees the button id first.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_38554624;
import net.minecraft.unmapped.C_55401126;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.polyplus.client.PolyPlusPauseConfig;
import org.melmevik.polyplus.client.gui.PauseMenuPanel;
import org.melmevik.polyplus.mixin.client.access.ScreenAccessor;
import org.melmevik.polyplus.privacy.PrivacyConsent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_55401126.class)
public class MixinPauseScreen {
	@Inject(method = "m_41805697", at = @At("TAIL"))
	private void polyplus$hostWorldLabel(CallbackInfo ci) {
		if (Minecraft.m_20213497().m_37046522() == null) return;
		// The label changes only when both the replace-LAN-button option and online-service
		// consent are on; otherwise the vanilla label stays.
		if (!PolyPlusPauseConfig.getReplacePauseLanButton() || !PrivacyConsent.allowsOnlineServices()) return;
		for (C_85125467 button : ((ScreenAccessor) this).polyplus$buttons()) {
			// Button 7 is the pause menu's LAN button.
			if (button.f_92999450 == 7) {
				button.f_35112386 = C_38554624.m_54126296("polyplus.hostWorld");
			}
		}
	}

	@Inject(method = "m_41805697", at = @At("TAIL"))
	private void polyplus$addPlayerPanel(CallbackInfo ci) {
		PauseMenuPanel.addLegacyButtons((C_85740840) (Object) this);
	}

	@Inject(method = "m_30778170", at = @At("HEAD"), cancellable = true)
	private void polyplus$playerPanelButton(C_85125467 button, CallbackInfo ci) {
		// A true result means PauseMenuPanel handled the id, so cancelling keeps vanilla from
		// acting on the same press.
		if (PauseMenuPanel.onLegacyButton((C_85740840) (Object) this, button.f_92999450)) {
			ci.cancel();
		}
	}
}
