/*
 * This mixin ties Minecraft's lifecycle to the lobby and pause helpers. StartupOverlay gets the
 * quick-play setting at construction. LobbyScene is called at the start of method_1523, and
 * LobbyScene then LobbyCapture after method_1574 returns. LobbyScene.stop runs when method_1481
 * starts, or when method_18097 is entered with a null level. Around method_18096,
 * LobbyCapture.onLeave runs first if method_22108 is true, and LobbyCapture.drain runs on return.
 * method_20539 is skipped while LobbyScene.terrainActive() holds.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.GameConfig;
import net.minecraft.client.multiplayer.ClientLevel;

import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter;
import org.melmevik.polyplus.client.lobby.LobbyCapture;
import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.StartupOverlay;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinMinecraft {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polyplus$noteQuickPlay(GameConfig config, CallbackInfo ci) {
        StartupOverlay.noteQuickPlay(config.field_44553.method_51257());
    }

    @Inject(method = "method_1523", at = @At("HEAD"))
    private void polyplus$stepLobbyClock(boolean advanceGameTime, CallbackInfo ci) {
        LobbyScene.onFrameStart();
    }

    /**
     * The result of the class_437.method_25421 call inside method_1523 is forced true whenever
     * PauseRouter.holdsPause() is true. Because of short-circuiting, holdsPause is only asked when
     * the original result is false.
     */
    @ModifyExpressionValue(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_437;method_25421()Z"))
    private boolean polyplus$holdPause(boolean original) {
        return original || PauseRouter.holdsPause();
    }

    @Inject(method = "method_1574", at = @At("RETURN"))
    private void polyplus$tickLobby(CallbackInfo ci) {
        LobbyScene.onClientTick();
        LobbyCapture.onClientTick();
    }

    @Inject(method = "method_1481", at = @At("HEAD"))
    private void polyplus$releaseLobby(ClientLevel level, CallbackInfo ci) {
        LobbyScene.stop();
    }

    @Inject(method = "method_18096(Lnet/minecraft/class_437;ZZ)V", at = @At("HEAD"))
    private void polyplus$captureOnLeave(Screen screen, boolean keepResourcePacks, boolean stopSound, CallbackInfo ci) {
        if (((Minecraft) (Object) this).method_22108()) {
            LobbyCapture.onLeave();
        }
    }

    /**
     * drain runs at every return, even when onLeave was not called at the head, so LobbyCapture
     * must cope with nothing pending.
     */
    @Inject(method = "method_18096(Lnet/minecraft/class_437;ZZ)V", at = @At("RETURN"))
    private void polyplus$landLeaveCapture(Screen screen, boolean keepResourcePacks, boolean stopSound, CallbackInfo ci) {
        LobbyCapture.drain();
    }

    @Inject(method = "method_18097(Lnet/minecraft/class_638;Z)V", at = @At("HEAD"))
    private void polyplus$releaseLobbyEngines(ClientLevel level, boolean stopSound, CallbackInfo ci) {
        // A non-null level leaves the lobby running; only a null one stops it.
        if (level == null) {
            LobbyScene.stop();
        }
    }

    @Inject(method = "method_20539", at = @At("HEAD"), cancellable = true)
    private void polyplus$noLobbyPause(CallbackInfo ci) {
        if (LobbyScene.terrainActive()) {
            ci.cancel();
        }
    }
}
