/*
 * Drives LobbyScene and LobbySky through each C_03140863 frame. Within m_08357947, onRenderHead
 * runs at the head and the sky pass runs after m_66460096. The GUI state is restored and
 * onLevelRendered called before m_93956703, and onLevelRendered runs again at return. Inside
 * m_63866511 the scene hears that terrain was drawn after the first m_32240019 call, and holograms
 * plus depth capture run before the second m_10221654 call. While terrain is active, the hand,
 * axes and camera methods are cancelled, the lightmap and fog colour come from LobbySky, and fog
 * distances come from LobbyScene.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_66554568;

import org.joml.Vector4f;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.melmevik.polyplus.client.lobby.LobbyLegacyRender;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_03140863.class)
public class MixinGameRenderer {
	/**
	 * These three fog channels are read and then overwritten by polyplus$lobbyFogColor, so later
	 * readers in the same frame see the tinted colour.
	 */
	@Shadow private float f_99338360; // fogRed : Green : Blue
	@Shadow private float f_36114896;
	@Shadow private float f_02365637;
	@Shadow private boolean f_82492491; // lightmapUpdateNeeded
	@Shadow private float f_17394061; // torchFlickerX
	@Shadow @Final private int[] f_98724726; // lightmapColors
	@Shadow @Final private C_66554568 f_10903636; // lightmapTexture

	@Inject(method = "m_08357947(FJ)V", at = @At("HEAD"))
	private void polyplus$beginLobbyRender(float tickDelta, long startTime, CallbackInfo ci) {
		LobbyScene.onRenderHead();
	}

	@Inject(method = "m_08357947(FJ)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_03140863;m_66460096(FJ)V", shift = At.Shift.AFTER))
	private void polyplus$processLobbyPost(float tickDelta, long startTime, CallbackInfo ci) {
		C_03140863 renderer = (C_03140863) (Object) this;
		// When terrain is inactive neither call runs; otherwise the scene is told the level was
		// drawn before the sky processes the renderer.
		if (!LobbyScene.terrainActive()) return;

		LobbyScene.onLevelDrawn(renderer, false);
		LobbySky.INSTANCE.process(renderer);
	}

	/**
	 * Ordinal 0 limits this hook to the first m_32240019 call in m_63866511; later calls do not
	 * notify the scene.
	 */
	@Inject(method = "m_63866511(IFJ)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_24384787;m_32240019(Lnet/minecraft/unmapped/C_77523700;DILnet/minecraft/unmapped/C_42232651;)I", ordinal = 0, shift = At.Shift.AFTER))
	private void polyplus$lobbyTerrainDrawn(int anaglyphRenderPass, float tickDelta, long renderTimeLimit, CallbackInfo ci) {
		LobbyScene.onTerrainDrawn();
	}

	@Inject(method = "m_08357947(FJ)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_93956703(IIF)V"))
	private void polyplus$endLobbyRender(float tickDelta, long startTime, CallbackInfo ci) {
		// Put the GL state back into GUI mode before the screen draws over the lobby.
		if (LobbyScene.terrainActive()) LobbyLegacyRender.restoreGuiState((C_03140863) (Object) this);
		LobbyScene.onLevelRendered();
	}

	/**
	 * A RETURN injection fires on every normal exit of m_08357947, so onLevelRendered is also
	 * reached on a path that never gets to m_93956703.
	 */
	@Inject(method = "m_08357947(FJ)V", at = @At("RETURN"))
	private void polyplus$finishLobbyFrame(float tickDelta, long startTime, CallbackInfo ci) {
		LobbyScene.onLevelRendered();
	}

	/**
	 * Ordinal 1 places this hook just before the second m_10221654 call, not the first.
	 */
	@Inject(method = "m_63866511(IFJ)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_37925375;m_10221654(I)V", ordinal = 1))
	private void polyplus$captureLobbyDepth(int anaglyphRenderPass, float tickDelta, long renderTimeLimit, CallbackInfo ci) {
		if (!LobbyScene.terrainActive()) return;

		// Draw the holograms, then copy the depth for the sky pass.
		LobbyScene.drawHolograms(tickDelta);
		LobbySky.captureDepth();
	}

	@Inject(method = "m_94505059", at = @At("HEAD"))
	private void polyplus$reloadLobbyChain(CallbackInfo ci) {
		LobbySky.release();
	}

	@ModifyReturnValue(method = "m_68068742", at = @At("RETURN"))
	private float polyplus$lobbyFov(float original) {
		// LobbyScene adjusts the vanilla FOV first and PauseStage receives that result, so any
		// pause-stage change is applied on top of the lobby value.
		return PauseStage.fov(LobbyScene.cameraFov(original));
	}

	/**
	 * Each of these three HEAD cancels skips the whole vanilla method while terrain is active and
	 * leaves it untouched otherwise.
	 */
	@Inject(method = "m_38540407", at = @At("HEAD"), cancellable = true)
	private void polyplus$hideLobbyHand(CallbackInfo ci) {
		if (LobbyScene.terrainActive()) ci.cancel();
	}

	@Inject(method = "m_71403968", at = @At("HEAD"), cancellable = true)
	private void polyplus$hideLobbyAxes(CallbackInfo ci) {
		if (LobbyScene.terrainActive()) ci.cancel();
	}

	@Inject(method = "m_21321075", at = @At("HEAD"), cancellable = true)
	private void polyplus$stillLobbyCamera(CallbackInfo ci) {
		if (LobbyScene.terrainActive()) ci.cancel();
	}

	@Inject(method = "m_71540342", at = @At("HEAD"), cancellable = true)
	private void polyplus$lobbyLightmap(float tickDelta, CallbackInfo ci) {
		if (!LobbyScene.terrainActive()) return;

		// Rebuild only when vanilla marks the lightmap dirty.
		ci.cancel();
		// The cancel comes before the dirty check, so vanilla never updates the lightmap while
		// terrain is active. A clear f_82492491 keeps the previous colours. A set one is cleared,
		// f_98724726 goes to LobbySky.legacyLightmap, and then m_43836065 is called.
		if (!f_82492491) return;

		f_82492491 = false;
		LobbySky.INSTANCE.legacyLightmap(
			Minecraft.m_20213497().f_26407825, f_98724726, f_17394061, tickDelta
		);
		f_10903636.m_43836065();
	}

	@Inject(method = "m_87314042", at = @At("RETURN"))
	private void polyplus$lobbyFogColor(float tickDelta, CallbackInfo ci) {
		if (!LobbyScene.terrainActive()) return;

		// Tint the fog colour to the lobby sky and reapply it as the clear colour.
		Vector4f tinted = LobbySky.fogColor(new Vector4f(f_99338360, f_36114896, f_02365637, 1.0f));
		f_99338360 = tinted.x;
		f_36114896 = tinted.y;
		f_02365637 = tinted.z;
		C_37925375.m_50954362(f_99338360, f_36114896, f_02365637, 0f);
	}

	@Inject(method = "m_64444646", at = @At("RETURN"))
	private void polyplus$shapeLobbyFog(int mode, float tickDelta, CallbackInfo ci) {
		// Calls with mode -1 keep their vanilla fog distances; every other mode gets the lobby
		// start and end.
		if (!LobbyScene.terrainActive() || mode == -1) return;
		C_37925375.m_66720540(LobbyScene.terrainFogStart());
		C_37925375.m_72576272(LobbyScene.terrainFogEnd());
	}
}
