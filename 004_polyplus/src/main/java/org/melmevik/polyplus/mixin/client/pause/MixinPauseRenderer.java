package org.melmevik.polyplus.mixin.client.pause;

import java.nio.FloatBuffer;

import net.minecraft.unmapped.C_03140863;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drives the pause menu's camera and view bobbing with the eased {@link PauseStage}. The
 * first-person hand sinks through {@link MixinPauseHand} instead.
 */
@Mixin(C_03140863.class)
public class MixinPauseRenderer {

    /**
     * Each buffer holds one 4x4 matrix as 16 floats. Both buffers are static and shared by both
     * target methods, so each HEAD capture must be followed by its own RETURN.
     */
    @Unique
    private static final FloatBuffer polyplus$bobBefore = BufferUtils.createFloatBuffer(16);
    @Unique
    private static final FloatBuffer polyplus$bobAfter = BufferUtils.createFloatBuffer(16);

    /**
     * Steps the eased stage once per frame, before the frame is rendered.
     */
    @Inject(method = "m_08357947(FJ)V", at = @At("HEAD"))
    private void polyplus$stepPauseStage(float tickDelta, long startTime, CallbackInfo ci) {
        // Stepping at the head of the frame gives every later hook in this frame the same eased
        // values.
        PauseStage.frame();
    }

    /**
     * Captures the modelview matrix before the bobbing is applied, so it can be faded afterwards.
     */
    @Inject(method = {"m_51533744", "m_21321075"}, at = @At("HEAD"))
    private void polyplus$keepPauseBob(float tickDelta, CallbackInfo ci) {
        // At full hold the fade below does nothing, so there is nothing to capture.
        if (PauseStage.bobKeep() >= 1.0F) return;
        // clear() puts the position back at 0, so glGetFloat writes the matrix from the first
        // slot.
        polyplus$bobBefore.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, polyplus$bobBefore);
    }

    @Inject(method = {"m_51533744", "m_21321075"}, at = @At("RETURN"))
    private void polyplus$fadePauseBob(float tickDelta, CallbackInfo ci) {
        // This assumes bobKeep() gives the same answer at HEAD and RETURN. Otherwise bobBefore
        // still holds a matrix from an earlier call.
        float keep = PauseStage.bobKeep();
        // At full hold the bobbing stays exactly as applied.
        if (keep >= 1.0F) return;
        polyplus$bobAfter.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, polyplus$bobAfter);
        // keep = 1 holds every value at its bob; keep = 0 collapses them to the unbobbed view.
        for (int i = 0; i < 16; i++) {
            float before = polyplus$bobBefore.get(i);
            // The blend is element by element. Example: a value of 2 before and 4 after, with keep
            // 0.25, becomes 2.5.
            polyplus$bobAfter.put(i, before + (polyplus$bobAfter.get(i) - before) * keep);
        }
        // glLoadMatrix reads from the buffer's position, so it is reset to 0 first.
        polyplus$bobAfter.rewind();
        GL11.glLoadMatrix(polyplus$bobAfter);
    }

    /**
     * Tells the pause stage which fov pass is running.
     */
    @Inject(method = "m_68068742", at = @At("HEAD"))
    private void polyplus$pauseFovPass(float tickDelta, boolean fovChanged, CallbackInfoReturnable<Float> cir) {
        PauseStage.fovPass(fovChanged);
    }

    // Replaces the camera setup while the pause stage applies its own.
    @Inject(method = "m_30033001", at = @At("HEAD"), cancellable = true)
    private void polyplus$pauseCamera(float tickDelta, CallbackInfo ci) {
        // Cancelling skips the vanilla camera setup entirely. When applyLegacyCamera returns
        // false, the vanilla setup runs as usual.
        if (PauseStage.applyLegacyCamera(tickDelta)) ci.cancel();
    }
}
