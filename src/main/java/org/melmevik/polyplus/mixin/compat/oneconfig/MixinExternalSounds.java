package org.melmevik.polyplus.mixin.compat.oneconfig;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.melmevik.polyplus.client.lobby.StartupSounds;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Route OneConfig's resource reloads for its external sounds through
// StartupSounds, which decides how the reload is carried out.
// require = 0/expect = 0: OneConfig is optional.
@Pseudo
@Mixin(targets = "org.melmevik.oneconfig.internal.ui.sound.ExternalSounds", remap = false)
public class MixinExternalSounds {
	/**
	 * method = "*" wraps this call wherever it appears in ExternalSounds, not in one named method.
	 */
	@WrapOperation(
			method = "*",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/class_310;method_1521()Ljava/util/concurrent/CompletableFuture;", remap = true),
			remap = false, require = 0, expect = 0
	)
	private static CompletableFuture<Void> polyplus$reloadOnlySounds(Minecraft minecraft, Operation<CompletableFuture<Void>> original) {
		// The original operation is passed along, so StartupSounds can still run the normal
		// reload; the caller receives whatever future it returns.
		return StartupSounds.reload(minecraft, original);
	}
}
