/*
 * At the start of every m_08357947 call, which receives a float and a long, TerrainCard.sweep gets
 * the screen ClientPlatform reports as current, before the method's own body runs.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_03140863;

import org.melmevik.polyplus.client.gui.screens.connection.TerrainCard;
import org.melmevik.polyplus.client.utils.ClientPlatform;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_03140863.class)
public class MixinGameRendererShellScene {
	@Inject(method = "m_08357947(FJ)V", at = @At("HEAD"))
	private void polyplus$sweepTerrainCard(float tickDelta, long startTime, CallbackInfo ci) {
		TerrainCard.sweep(ClientPlatform.INSTANCE.currentScreen());
	}
}
