package org.melmevik.polyplus.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.unmapped.C_23708450;
import net.minecraft.unmapped.C_76792751;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_76792751.class)
public abstract class MixinGameOptions {
	@Unique private static final String polyplus$STREAM_CATEGORY = "key.categories.stream";

	@Shadow public C_23708450[] f_41636781;

	@Inject(method = "<init>(Lnet/minecraft/client/Minecraft;Ljava/io/File;)V", at = @At("RETURN"))
	private void polyplus$removeStreamKeys(CallbackInfo ci) {
		// Stream-category bindings get 0 through m_05281935 and are left out of the array; every
		// other binding keeps its order.
		List<C_23708450> kept = new ArrayList<>(f_41636781.length);
		for (C_23708450 binding : f_41636781) {
			if (polyplus$STREAM_CATEGORY.equals(binding.m_15552056())) {
				binding.m_05281935(0);
			} else {
				kept.add(binding);
			}
		}

		// The zero-length array lets toArray allocate one of the exact size.
		f_41636781 = kept.toArray(new C_23708450[0]);
		// The category name is also dropped from the m_93422162 collection.
		C_23708450.m_93422162().remove(polyplus$STREAM_CATEGORY);
	}
}
