/*
 * Brackets the draw in class_291's method_34427 with NameplateShaderPacks calls for the shader
 * passed in. redirect runs just before the method_35665 call, and restore runs just before the
 * shader's method_34585 call. When both calls are reached, each draw through this method pairs one
 * redirect with one restore.
 */
package org.melmevik.polyplus.mixin.client.nameplate;

import net.minecraft.class_291;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.melmevik.polyplus.client.nameplate.material.NameplateShaderPacks;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_291.class)
public class MixinNameplatePackVertexBuffer {
	@Inject(method = "method_34427(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lnet/minecraft/class_5944;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_291;method_35665()V"))
	private void polyplus$drawIntoShaderPack(Matrix4f modelView, Matrix4f projection, class_5944 shader, CallbackInfo ci) {
		NameplateShaderPacks.redirect(shader);
	}

	@Inject(method = "method_34427(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lnet/minecraft/class_5944;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5944;method_34585()V"))
	private void polyplus$restoreAfterDraw(Matrix4f modelView, Matrix4f projection, class_5944 shader, CallbackInfo ci) {
		NameplateShaderPacks.restore();
	}
}
