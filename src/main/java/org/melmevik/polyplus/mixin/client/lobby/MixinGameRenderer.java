/*
 * Lets a lobby scene take over game frames. While LobbyScene owns the frame, extraction reads a
 * null client level, and each extract that advances game time ends with a lobby extraction pass.
 * Render head and the fog renderer's end-frame call bracket the lobby's frame. Lobby
 * post-processing (holograms, then sky) runs once per renderLevel call, either right after
 * LevelRenderer.renderLevel or at return, and is skipped unless lobby terrain is active. A flag
 * shared by those two hooks prevents a second run.
 */
package org.melmevik.polyplus.mixin.client.lobby;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.melmevik.polyplus.client.lobby.LobbySky;
import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lobby frame ownership during extraction and rendering.
 */
@Mixin(GameRenderer.class)
public class MixinGameRenderer {
    /**
     * Set by the post-renderLevel hook and cleared at the end of every renderLevel, so it holds
     * true only within one call.
     */
    @Unique
    private boolean polyplus$lobbyPostDone;

    @ModifyExpressionValue(
            method = "extract",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;level:Lnet/minecraft/client/multiplayer/ClientLevel;")
    )
    private ClientLevel polyplus$embeddedLobbyOwnsLevel(ClientLevel original) {
        // While the lobby owns the frame, extraction sees no client level.
        return LobbyScene.ownsFrame() ? null : original;
    }

    @Inject(method = "extract", at = @At("RETURN"))
    private void polyplus$extractLobby(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        // Extracts that don't advance game time skip the lobby pass.
        if (advanceGameTime) LobbyScene.onExtractEnd((GameRenderer) (Object) this, deltaTracker);
    }

    /**
     * Own the frame before vanilla render setup.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void polyplus$beginLobbyRender(CallbackInfo ci) {
        LobbyScene.onRenderHead();
    }

    /**
     * Runs when the fog renderer ends its frame, after the level has been rendered.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/FogRenderer;endFrame()V"))
    private void polyplus$endLobbyRender(CallbackInfo ci) {
        LobbyScene.onLevelRendered();
    }

    /**
     * require = 0 lets the mixin apply even if this target is absent; the return hook below then
     * runs post instead.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel", shift = At.Shift.AFTER), require = 0)
    private void polyplus$processLobbyPost(CallbackInfo ci) { polyplus$lobbyPostDone = true; polyplus$lobbyPost(); }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void polyplus$processLobbyPostFallback(CallbackInfo ci) {
        if (!polyplus$lobbyPostDone) polyplus$lobbyPost();
        // Reset here so the next renderLevel call starts false.
        polyplus$lobbyPostDone = false;
    }

    @Unique
    private void polyplus$lobbyPost() {
        GameRenderer renderer = (GameRenderer) (Object) this;
        if (!LobbyScene.terrainActive()) return;
        LobbyScene.drawHolograms(renderer);
        LobbySky.INSTANCE.process(renderer, ((GameRendererAccessor) renderer).polyplus$resourcePool());
    }

    /**
     * Cancelling at head skips all hand rendering while lobby terrain shows.
     */
    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyHand(CallbackInfo ci) { if (LobbyScene.terrainActive()) ci.cancel(); }
}
