/*
 * Hooks the client main class for screenshots, the lobby and pausing. A screenshot taken in
 * m_86051941 while a ComposeScreen is open is stored as a Runnable, its null message is not
 * posted, and m_97212553 runs it right after its m_00265154 call. That method also calls
 * LobbyScene.onFrameStart at its head, ORs m_94022149 with PauseRouter, and turns off texture
 * units 1–3 before m_00265154. Tick and world-change hooks feed LobbyScene and LobbyCapture.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_51094326;
import net.minecraft.unmapped.C_95231345;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.melmevik.compose.minecraft.screen.ComposeScreen;
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter;
import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraft {
	/**
	 * Read only by polyplus$captureOnLeave, as its second condition.
	 */
	@Shadow volatile boolean f_07565246;
	// Screenshot deferred while a Compose screen is open; taken at the next framebuffer blit.
	@Unique private Runnable polyplus$pendingScreenshot;


	@WrapOperation(method = "m_86051941", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_51413985;m_97441971(Ljava/io/File;IILnet/minecraft/unmapped/C_06196994;)Lnet/minecraft/unmapped/C_95231345;"))
	private C_95231345 polyplus$deferComposeScreenshot(File dir, int width, int height, C_06196994 target, Operation<C_95231345> original) {
		Minecraft self = (Minecraft) (Object) this;
		// Any other screen, or no screen at all, gets the vanilla screenshot call unchanged.
		if (!((Object) self.f_70816363 instanceof ComposeScreen)) return original.call(dir, width, height, target);

		// A Compose screen is open: grab the screenshot later and post its message then.
		polyplus$pendingScreenshot = () ->
			self.f_28235293.m_20387035().m_01836522(original.call(dir, width, height, target));
		// The null return is what polyplus$skipDeferredScreenshotMessage checks; a newer deferral
		// replaces one that has not been taken yet.
		return null;
	}

	@WrapWithCondition(method = "m_86051941", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_51094326;m_01836522(Lnet/minecraft/unmapped/C_95231345;)V"))
	private boolean polyplus$skipDeferredScreenshotMessage(C_51094326 chat, C_95231345 message) {
		// A deferred screenshot returns no message yet; don't post one.
		return message != null;
	}

	@Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V", shift = At.Shift.AFTER))
	private void polyplus$takeDeferredScreenshot(CallbackInfo ci) {
		// The field is cleared before the request runs, so a request that throws is not retried on
		// the next frame.
		Runnable pending = polyplus$pendingScreenshot;
		if (pending == null) return;

		polyplus$pendingScreenshot = null;
		pending.run();
	}

	@Inject(method = "m_97212553", at = @At("HEAD"))
	private void polyplus$stepLobbyClock(CallbackInfo ci) {
		LobbyScene.onFrameStart();
	}

	@ModifyExpressionValue(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_94022149()Z"))
	private boolean polyplus$holdPause(boolean original) {
		// PauseRouter can force a true result but never turns a vanilla true into false.
		return original || PauseRouter.holdsPause();
	}

	@Inject(method = "m_67975642", at = @At("RETURN"))
	private void polyplus$tickLobby(CallbackInfo ci) {
		LobbyScene.onClientTick();
		LobbyCapture.onClientTick();
	}

	@Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("HEAD"))
	private void polyplus$releaseLobby(C_34399650 world, String message, CallbackInfo ci) {
		LobbyScene.stop();
	}

	@Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("HEAD"))
	private void polyplus$captureOnLeave(C_34399650 world, String message, CallbackInfo ci) {
		// onLeave runs only when the world argument is null and the shadowed volatile flag is set.
		if (world == null && f_07565246) LobbyCapture.onLeave();
	}

	@Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("RETURN"))
	private void polyplus$landLeaveCapture(C_34399650 world, String message, CallbackInfo ci) {
		// drain follows at RETURN for the same null-world calls, without the flag check.
		if (world == null) LobbyCapture.drain();
	}

	@Inject(method = "m_57085983", at = @At("HEAD"), cancellable = true)
	private void polyplus$noLobbyPause(CallbackInfo ci) {
		if (LobbyScene.terrainActive()) ci.cancel();
	}

	/**
	 * Runs just before the m_00265154 call that polyplus$takeDeferredScreenshot follows, so
	 * texturing on units 1–3 is already off during the blit.
	 */
	@Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V"))
	private void polyplus$disableExtraTextureUnitsBeforeBlit(CallbackInfo ci) {
		// Disable texturing on units 1–3 before the final blit, then return to unit 0.
		for (int unit = 1; unit <= 3; unit++) {
			// The unmapped selector and glActiveTexture get the same unit offset, so unit 1 means
			// base plus 1 and GL_TEXTURE1.
			C_37925375.m_79158255(C_16155876.f_46745136 + unit);
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			C_37925375.m_52015173();
		}
		// Unit 0 is selected again on both sides, so drawing after the loop does not land on unit
		// 3.
		C_37925375.m_79158255(C_16155876.f_46745136);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}
}
