/*
 * Wraps the UUIDTypeAdapter.fromString call inside C_87604186.m_57854410 with a one-entry cache
 * per instance. The same string as last time returns the stored UUID, while a different string is
 * parsed and replaces both fields.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import net.minecraft.unmapped.C_87604186;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(C_87604186.class)
public class MixinSession {
	@Unique
	private String polyplus$uuidString;
	@Unique
	private UUID polyplus$uuid;

	// Caches the parsed UUID so the same string is not parsed again.
	@WrapOperation(method = "m_57854410", at = @At(value = "INVOKE", target = "Lcom/mojang/util/UUIDTypeAdapter;fromString(Ljava/lang/String;)Ljava/util/UUID;"))
	private UUID polyplus$cacheUuid(String input, Operation<UUID> original) {
		UUID cached = polyplus$uuid;
		// A null stored UUID never counts as a hit, so a null result is parsed again next time.
		if (cached != null && input.equals(polyplus$uuidString)) return cached;
		cached = original.call(input);
		polyplus$uuidString = input;
		polyplus$uuid = cached;
		return cached;
	}
}
