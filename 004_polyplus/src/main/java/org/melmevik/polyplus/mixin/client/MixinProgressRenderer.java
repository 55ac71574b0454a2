/*
 * Alters the progress renderer's m_97310843 in two spots. The read of its own f_57680441 target
 * can be swapped for the client's m_17688331 target. After the first m_70070273 call, a backdrop
 * is drawn over the full window size taken from C_43718703.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_62408525;

import org.melmevik.polyplus.client.PolyPlusMainMenuConfig;
import org.melmevik.polyplus.client.gui.MainMenuReplacement;
import org.melmevik.polyplus.client.gui.MenuPanorama;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_62408525.class)
public class MixinProgressRenderer {
	@Shadow
	private Minecraft f_70768807;

	// Render into the main target when the panorama is shown in all menus.
	@ModifyExpressionValue(method = "m_97310843",
		at = @At(value = "FIELD", target = "Lnet/minecraft/unmapped/C_62408525;f_57680441:Lnet/minecraft/unmapped/C_06196994;"))
	private C_06196994 polyplus$useMainTarget(C_06196994 panoramaTarget) {
		// The option is read on every call, so changing it takes effect on the next progress
		// render.
		return PolyPlusMainMenuConfig.getPanoramaInAllMenus() ? f_70768807.m_17688331() : panoramaTarget;
	}

	// Draws the mod's backdrop behind the progress screen.
	@Inject(method = "m_97310843",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_96603444;m_70070273()V", ordinal = 0, shift = At.Shift.AFTER))
	private void polyplus$drawBackdrop(int percentage, CallbackInfo ci) {
		C_43718703 window = new C_43718703(f_70768807);
		// Replacement menus get the same flat -16052205 fill that MixinScreen uses; the early
		// return keeps the panorama backdrop from being drawn over it.
		if (MainMenuReplacement.enabled()) {
			C_29058632.m_57734177(0, 0, window.m_39119333(), window.m_16103615(), -16052205);
			return;
		}
		MenuPanorama.drawLoadingBackdrop(window.m_39119333(), window.m_16103615());
	}
}
