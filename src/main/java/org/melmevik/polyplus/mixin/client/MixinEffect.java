/*
 * After m_66723071 finishes, each unit from GLX.f_46745136 + 1 up to one below the f_37382108
 * list's size is selected in turn and GlStateManager.m_52015173 is called on it. The base unit is
 * then selected again.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.List;

import com.mojang.blaze3d.platform.GLX;
import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.client.renderer.EffectInstance;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EffectInstance.class)
public abstract class MixinEffect {
	@Shadow @Final private List<String> f_37382108;

	@Inject(method = "m_66723071", at = @At("TAIL"))
	private void polyplus$disableExtraSamplerUnits(CallbackInfo ci) {
		int count = f_37382108.size();

		// With zero or one entry there is no unit above the base, so nothing is selected and the
		// active unit is left as it was.
		if (count <= 1) return;

		for (int unit = 1; unit < count; unit++) {
			GlStateManager.m_79158255(GLX.f_46745136 + unit);
			GlStateManager.m_52015173();
		}

		// For example, a size of 3 touches base + 1 and base + 2 and then ends back on the base.
		GlStateManager.m_79158255(GLX.f_46745136);
	}
}
