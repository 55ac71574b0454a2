/*
 * Hooks GameRenderer m_08357947(FJ)V at each call to the screen's m_93956703(IIF)V. Shifting after
 * the call puts ClientWatermark.render on top of the screen's own drawing, and frames without that
 * call draw no watermark.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polyplus.client.gui.ClientWatermark;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Draws the watermark right after the current screen has rendered.
@Mixin(GameRenderer.class)
public class MixinScreenWatermark {
	@Inject(method = "m_08357947(FJ)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_93956703(IIF)V", shift = At.Shift.AFTER))
	private void polyplus$drawWatermark(float partialTick, long startTime, CallbackInfo ci) {
		ClientWatermark.render();
	}
}
