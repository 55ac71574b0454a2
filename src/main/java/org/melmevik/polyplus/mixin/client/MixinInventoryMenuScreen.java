/*
 * Changes input handling on AbstractContainerScreen. In m_29116903 the boolean from
 * C_87711245.m_74343108 is also treated as true when Options.m_40094820 accepts
 * PolyPlusEntrypoint.dropModifier. The m_23755539 and m_47537840 handlers, which take mouse x, y
 * and a button, are cancelled for button 0 when ClientWatermark.onPress or onRelease returns true.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.melmevik.polyplus.PolyPlusEntrypoint;
import org.melmevik.polyplus.client.gui.ClientWatermark;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class MixinInventoryMenuScreen {
	@ModifyExpressionValue(method = "m_29116903", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_87711245;m_74343108()Z"))
	private boolean polyplus$dropStackModifier(boolean controlDown) {
		// This only widens the check: a true original value stays true, so the added key can turn
		// the branch on but never off.
		return controlDown || Options.m_40094820(PolyPlusEntrypoint.dropModifier);
	}

	@Inject(method = "m_23755539", at = @At("HEAD"), cancellable = true)
	private void polyplus$pressWatermark(int mouseX, int mouseY, int button, CallbackInfo ci) {
		// Other buttons, and a false result from onPress, fall through to the screen's own click
		// handling.
		if (button == 0 && ClientWatermark.onPress()) ci.cancel();
	}

	@Inject(method = "m_47537840", at = @At("HEAD"), cancellable = true)
	private void polyplus$releaseWatermark(int mouseX, int mouseY, int button, CallbackInfo ci) {
		// Release follows the same rule as press but is decided separately by
		// ClientWatermark.onRelease.
		if (button == 0 && ClientWatermark.onRelease()) ci.cancel();
	}
}
