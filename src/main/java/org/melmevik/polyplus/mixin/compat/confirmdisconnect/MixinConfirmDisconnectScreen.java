/*
 * When the lambda$init$1 code reads the parent field, hands it the vanilla screen held by a
 * OneClientPauseScreen instead.
 */
package org.melmevik.polyplus.mixin.compat.confirmdisconnect;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.screens.Screen;

import org.objectweb.asm.Opcodes;
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * In Confirm Disconnect's "Go Back" lambda, replaces a One Client pause screen parent
 * with the vanilla screen it wraps.
 */
@Pseudo
@Mixin(targets = "dev/microcontrollers/confirmdisconnect/ConfirmDisconnectScreen", remap = false)
public class MixinConfirmDisconnectScreen {
	@ModifyExpressionValue(method = "lambda$init$1", at = @At(value = "FIELD", target = "Ldev/microcontrollers/confirmdisconnect/ConfirmDisconnectScreen;parent:Lnet/minecraft/class_437;", opcode = Opcodes.GETFIELD), remap = true, require = 0, expect = 0)
	private Screen polyplus$vanillaParent(Screen parent) {
		// Any other parent, null included, passes through unchanged.
		if (parent instanceof OneClientPauseScreen pause) return pause.getVanilla();
		return parent;
	}
}
