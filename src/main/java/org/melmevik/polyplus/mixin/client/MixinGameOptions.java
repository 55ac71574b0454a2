/*
 * Once the Options constructor returns, every mapping in f_41636781 whose m_15552056 value equals
 * the stream category string is taken out of the array and has m_05281935(0) called on it. That
 * category name is also removed from the collection KeyMapping.m_93422162 returns.
 */
package org.melmevik.polyplus.mixin.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class MixinGameOptions {
	@Unique private static final String polyplus$STREAM_CATEGORY = "key.categories.stream";

	@Shadow public KeyMapping[] f_41636781;

	@Inject(method = "<init>(Lnet/minecraft/client/Minecraft;Ljava/io/File;)V", at = @At("RETURN"))
	private void polyplus$removeStreamKeys(CallbackInfo ci) {
		// The original length is an upper bound on what can be kept; kept holds the remaining
		// mappings in their original order.
		List<KeyMapping> kept = new ArrayList<>(f_41636781.length);
		for (KeyMapping binding : f_41636781) {
			if (polyplus$STREAM_CATEGORY.equals(binding.m_15552056())) {
				binding.m_05281935(0);
			} else {
				kept.add(binding);
			}
		}

		// The field is replaced rather than edited, so its length drops by the number removed: 35
		// mappings with 2 in the category leave 33.
		f_41636781 = kept.toArray(new KeyMapping[0]);
		KeyMapping.m_93422162().remove(polyplus$STREAM_CATEGORY);
	}
}
