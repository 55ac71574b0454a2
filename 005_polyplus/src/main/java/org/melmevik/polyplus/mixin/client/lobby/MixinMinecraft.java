/*
 * Hooks the client loop for four jobs: deferring screenshots taken on Compose screens, driving the
 * lobby scene's clock and ticks, keeping lobby state in step with world changes, and turning off
 * extra texture units before the framebuffer blit. The screenshot path spans two methods: the
 * m_86051941 wrap stores a task in polyplus$pendingScreenshot and returns no message, and the
 * m_97212553 hook runs that task right after the m_00265154 call. Just before that same call units
 * 1 to 3 are switched off, so both happen around one blit.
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

    @Shadow
    volatile boolean f_07565246;

    /**
     * Holds at most one deferred screenshot; a second request before the next blit replaces the
     * first.
     */
    @Unique
    private Runnable polyplus$pendingScreenshot;

    /** On Compose screens the screenshot is deferred until after the frame's final blit, and its
     *  chat message is posted then. */
    @WrapOperation(method = "m_86051941", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_51413985;m_97441971(Ljava/io/File;IILnet/minecraft/unmapped/C_06196994;)Lnet/minecraft/unmapped/C_95231345;"))
    private C_95231345 polyplus$deferComposeScreenshot(File dir, int width, int height, C_06196994 target, Operation<C_95231345> original) {
        Minecraft self = (Minecraft) (Object) this;
        if (!((Object) self.f_70816363 instanceof ComposeScreen)) {
            // Any other screen takes the vanilla screenshot path unchanged.
            return original.call(dir, width, height, target);
        }
        this.polyplus$pendingScreenshot = () -> {
            C_95231345 message = original.call(dir, width, height, target);
            if (message != null) self.f_28235293.m_20387035().m_01836522(message);
        };
        // Returning null is what makes polyplus$skipDeferredScreenshotMessage drop the vanilla
        // chat call for now; the real message is posted from the task instead.
        return null;
    }

    @WrapWithCondition(method = "m_86051941", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_51094326;m_01836522(Lnet/minecraft/unmapped/C_95231345;)V"))
    private boolean polyplus$skipDeferredScreenshotMessage(C_51094326 chat, C_95231345 message) {
        // Skips the chat call for any null message, not only the deferred one.
        return message != null;
    }

    /** Takes a deferred screenshot once the final blit has run. */
    @Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V", shift = At.Shift.AFTER))
    private void polyplus$takeDeferredScreenshot(CallbackInfo ci) {
        Runnable pending = this.polyplus$pendingScreenshot;
        if (pending == null) return;
        // The field is cleared before the task runs, so a failing task is not retried every frame
        // and a request made while it runs is kept for the next blit.
        this.polyplus$pendingScreenshot = null;
        pending.run();
    }

    /** Advances the lobby clock once per frame. */
    @Inject(method = "m_97212553", at = @At("HEAD"))
    private void polyplus$stepLobbyClock(CallbackInfo ci) {
        LobbyScene.onFrameStart();
    }

    @ModifyExpressionValue(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_85740840;m_94022149()Z"))
    private boolean polyplus$holdPause(boolean original) {
        // Can only turn the m_94022149 result to true, never to false.
        return original || PauseRouter.holdsPause();
    }

    @Inject(method = "m_67975642", at = @At("RETURN"))
    private void polyplus$tickLobby(CallbackInfo ci) {
        // Runs after the vanilla tick, the scene before the capture.
        LobbyScene.onClientTick();
        LobbyCapture.onClientTick();
    }

    /** Stops the lobby scene whenever the world changes. */
    @Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("HEAD"))
    private void polyplus$releaseLobby(C_34399650 world, String message, CallbackInfo ci) {
        LobbyScene.stop();
    }

    /** Notifies the lobby capture before the world is unloaded. */
    @Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("HEAD"))
    private void polyplus$captureOnLeave(C_34399650 world, String message, CallbackInfo ci) {
        // Only for a null world with f_07565246 set; the matching drain on return runs for any
        // null world, whether or not this call happened.
        if (world == null && this.f_07565246) LobbyCapture.onLeave();
    }

    /** Drains the lobby capture once the world has been unloaded. */
    @Inject(method = "m_49232044(Lnet/minecraft/unmapped/C_34399650;Ljava/lang/String;)V", at = @At("RETURN"))
    private void polyplus$landLeaveCapture(C_34399650 world, String message, CallbackInfo ci) {
        if (world == null) LobbyCapture.drain();
    }

    /** No pause menu is opened while the lobby terrain is shown. */
    @Inject(method = "m_57085983", at = @At("HEAD"), cancellable = true)
    private void polyplus$noLobbyPause(CallbackInfo ci) {
        if (LobbyScene.terrainActive()) ci.cancel();
    }

    /** Turns off texturing on units 1 to 3 before the framebuffer blit. */
    @Inject(method = "m_97212553", at = @At(value = "INVOKE", target = "Lnet/minecraft/unmapped/C_06196994;m_00265154(II)V"))
    private void polyplus$disableExtraTextureUnitsBeforeBlit(CallbackInfo ci) {
        // Selects each unit both through m_79158255 and directly in GL before turning off
        // GL_TEXTURE_2D.
        for (int unit = 1; unit <= 3; unit++) {
            C_37925375.m_79158255(C_16155876.f_46745136 + unit);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            C_37925375.m_52015173();
        }
        // Unit 0 is left active both ways, so the blit that follows runs on unit 0.
        C_37925375.m_79158255(C_16155876.f_46745136);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

}
