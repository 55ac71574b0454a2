/*
 * Hooks the base screen C_85740840 so the panorama pass, the pause menu panel and the menu
 * background are handled for every screen. MenuPanorama.beginPass is called at the start of
 * m_35226578(I)V and again at the end of m_93956703, after which PauseMenuPanel.render draws. At
 * the head of m_28963996 one background is picked. Each branch that draws cancels, so the vanilla
 * background appears only when none applies.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_19869088;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_43496149;
import net.minecraft.unmapped.C_67960412;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_87711245;

import org.melmevik.polyplus.client.PolyPlusMainMenuConfig;
import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.MenuPanorama;
import org.melmevik.polyplus.client.gui.PauseMenuPanel;
import org.melmevik.polyplus.mixin.client.access.GuiElementInvoker;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_85740840.class)
public class MixinScreen {
	/**
	 * ARGB colours for the gradient; the alpha rises from 0xC0 at the top to 0xD0 at the bottom,
	 * so the lower part darkens more.
	 */
	private static final int DARKEN_TOP = 0xC0101010;
	private static final int DARKEN_BOTTOM = 0xD0101010;

	@Inject(method = "m_35226578(I)V", at = @At("HEAD"))
	private void polyplus$beginBackgroundPass(int vOffset, CallbackInfo ci) {
		MenuPanorama.beginPass();
	}

	@Inject(method = "m_93956703", at = @At("TAIL"))
	private void polyplus$endBackgroundPass(int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		MenuPanorama.beginPass();
	}

	@Inject(method = "m_93956703", at = @At("TAIL"))
	private void polyplus$drawPauseMenuPanel(int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
		// Runs for every screen type, not only the pause menu, with the screen and mouse position
		// passed through.
		PauseMenuPanel.render((C_85740840) (Object) this, mouseX, mouseY);
	}

	@Inject(method = "m_28963996", at = @At("HEAD"), cancellable = true)
	private void polyplus$replaceMenuBackground(int vOffset, CallbackInfo ci) {
		C_85740840 self = (C_85740840) (Object) this;
		if (MainMenuReplacement.enabled()
				&& (self instanceof C_43496149
				|| self instanceof C_19869088
				|| self instanceof C_67960412)) {
			C_29058632.m_57734177(0, 0, self.f_05230747, self.f_07021018, -16052205);
			ci.cancel();
			return;
		}
		// Cancelled only when drawBackdrop reports true; if it draws nothing, the check falls
		// through to the gradient option.
		if (MenuPanorama.active(self) && MenuPanorama.drawBackdrop(self, false)) {
			ci.cancel();
			return;
		}
		// Modern in-game menus get a translucent gradient instead of the
		// vanilla background; C_87711245 screens keep the vanilla one.
		if (PolyPlusMainMenuConfig.getModernInGameMenus() && !(self instanceof C_87711245)) {
			((GuiElementInvoker) self).polyplus$fillGradient(0, 0, self.f_05230747, self.f_07021018, DARKEN_TOP, DARKEN_BOTTOM);
			ci.cancel();
		}
	}
}
