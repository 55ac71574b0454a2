/*
 * Tells LobbyScene about rendering at the start of method_3192, at its method_71108 call and at
 * its return, and runs a lobby post pass once per call of method_3188. The after-world-draw hook
 * runs the pass and sets a per-instance flag. The return hook runs the pass only if that flag is
 * still unset, then clears it. While lobby terrain is active, the post pass draws holograms,
 * reports the drawn level and processes the lobby sky, and the hand method is cancelled.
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

/** Marks the lobby frame, draws holograms and runs the lobby sky pass after the world render, and hides the hand. */
@Mixin(class_757.class)
public class MixinGameRenderer {
    /**
     * True once the post pass has been attempted in the current call of method_3188; it is cleared
     * at that method's return, so every call starts false.
     */
    @Unique private boolean polyplus$lobbyPostDone;

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void polyplus$beginLobbyRender(CallbackInfo ci) {
        LobbyScene.onRenderHead();
    }

    @Inject(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_758;method_71108()V"))
    private void polyplus$endLobbyRender(CallbackInfo ci) {
        LobbyScene.onLevelRendered();
    }

    /**
     * onLevelRendered is called here and also at the method_71108 call above, so it runs at both
     * points in one call of method_3192.
     */
    @Inject(method = "method_3192", at = @At("RETURN"))
    private void polyplus$captureLobbyFrame(CallbackInfo ci) {
        LobbyScene.onLevelRendered();
    }

    /**
     * require = 0 lets loading go on if this call site is not found, and then the return hook
     * alone runs the post pass.
     */
    @Inject(
        method = "method_3188",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_761;method_22710(Lnet/minecraft/class_9922;Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;Lcom/mojang/blaze3d/buffers/GpuBufferSlice;Lorg/joml/Vector4f;Z)V",
            shift = At.Shift.AFTER
        ),
        require = 0
    )
    private void polyplus$processLobbyPost(CallbackInfo ci) {
        // The flag is set before the terrain check inside the pass, so the fallback does not run a
        // second attempt in the same call.
        polyplus$lobbyPostDone = true;
        polyplus$lobbyPost();
    }

    // Runs the post pass at the end if the world render hook above did not fire.
    @Inject(method = "method_3188", at = @At("RETURN"))
    private void polyplus$processLobbyPostFallback(CallbackInfo ci) {
        if (!polyplus$lobbyPostDone) polyplus$lobbyPost();
        // Reset on every return so that the next call prefers the after-draw hook again.
        polyplus$lobbyPostDone = false;
    }

    @Unique
    private void polyplus$lobbyPost() {
        // The cast goes through Object because the mixin class is not a subtype of class_757 at
        // compile time.
        class_757 renderer = (class_757) (Object) this;
        if (!LobbyScene.terrainActive()) return;
        LobbyScene.drawHolograms(renderer);
        LobbyScene.onLevelDrawn(renderer, true);
        // The accessor exposes the renderer's resource pool, which the sky pass needs along with
        // the renderer.
        LobbySky.INSTANCE.process(renderer, ((GameRendererAccessor) renderer).polyplus$resourcePool());
    }

    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void polyplus$hideLobbyHand(CallbackInfo ci) {
        if (LobbyScene.terrainActive()) ci.cancel();
    }
}
