/*
 * Changes method m_57999929, which takes a C_74425583 and x, y, z doubles, in two ways. At its
 * start the whole call is cancelled for any entity PauseAvatar.hidesName accepts. Inside, the
 * String from C_95231345.m_42269114 goes through PolyPlusBadge.decorate when the entity is a
 * C_23527099. Because the cancel runs first, a hidden entity never reaches the badge step.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_71252617;
import net.minecraft.unmapped.C_74425583;

import org.melmevik.polyplus.client.PolyPlusBadge;
import org.melmevik.polyplus.client.gui.pausescreen.PauseAvatar;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_71252617.class)
public class MixinEntityRenderer {
	@Inject(method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V", at = @At("HEAD"), cancellable = true)
	private void polyplus$hidePauseAvatarName(C_74425583 entity, double x, double y, double z, CallbackInfo ci) {
		if (PauseAvatar.hidesName(entity))
			ci.cancel();
	}

	// Append the PolyPlus badge to the display name that is about to be measured and drawn.
	@ModifyExpressionValue(
			method = "m_57999929(Lnet/minecraft/unmapped/C_74425583;DDD)V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_95231345;m_42269114()Ljava/lang/String;"))
	private String polyplus$badgeNameTag(String name, @Local(argsOnly = true) C_74425583 entity) {
		// Any entity that is not a C_23527099 keeps its name unchanged; for one that is, decorate
		// gets that player's m_90846921 value along with the name.
		return (Object) entity instanceof C_23527099 player ? PolyPlusBadge.decorate(name, player.m_90846921()) : name;
	}
}
