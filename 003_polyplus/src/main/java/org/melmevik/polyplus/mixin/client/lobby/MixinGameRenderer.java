/*
 * Ties LobbyScene and LobbySky into class_757's render calls. method_3192 reports the start of
 * each frame and when the level has been rendered. method_3188 runs the lobby post step at most
 * once per call: holograms, then onLevelDrawn, then sky processing. method_3172 is skipped while
 * the lobby terrain is active.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import net.minecraft.class_757;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the lobby's frame lifecycle, hologram and sky post-processing into the game renderer.
 */
@Mixin(class_757.class)
public class MixinGameRenderer {

    /**
     * Set by the after-render hook and cleared at RETURN within the same method_3188 call; it
     * keeps the post step from running twice.
     */
    @Unique private boolean polyplus$lobbyPostDone;

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void polyplus$beginLobbyRender(CallbackInfo ci) {
        LobbyScene.onRenderHead();
    }

    @Inject(
        method = "method_3192",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_71108()V")
    )
    private void polyplus$endLobbyRender(CallbackInfo ci) {
        LobbyScene.onLevelRendered();
    }

    /**
     * onLevelRendered is reached from both the invoke point above and this return, so one
     * method_3192 call may run it twice.
     */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void polyplus$captureLobbyFrame(CallbackInfo ci) {
        LobbyScene.onLevelRendered();
    }

    // Runs the lobby post right after the level render; the RETURN inject below covers the
    // case where this target is not found.
    @Inject(
        method = "method_3188",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel", shift = At.Shift.AFTER),
        require = 0
    )
    private void polyplus$processLobbyPost(CallbackInfo ci) {
        polyplus$lobbyPostDone = true;
        polyplus$lobbyPost();
    }

    @Inject(method = "method_3188", at = @At("RETURN"))
    private void polyplus$processLobbyPostFallback(CallbackInfo ci) {
        // Example: if the after-render hook fired, the flag is true, the post is skipped here, and
        // the flag is cleared for the next call; if that hook never fired, the post runs here
        // instead.
        if (!polyplus$lobbyPostDone) polyplus$lobbyPost();
        polyplus$lobbyPostDone = false;
    }

    @Unique
    private void polyplus$lobbyPost() {
        class_757 renderer = (class_757) (Object) this;
        if (!LobbyScene.terrainActive()) return;
        LobbyScene.drawHolograms(renderer);
        LobbyScene.onLevelDrawn(renderer, true);
        LobbySky.INSTANCE.process(renderer, ((GameRendererAccessor) renderer).polyplus$resourcePool());
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyHand(CallbackInfo ci) {
        if (LobbyScene.terrainActive()) ci.cancel();
    }
}
