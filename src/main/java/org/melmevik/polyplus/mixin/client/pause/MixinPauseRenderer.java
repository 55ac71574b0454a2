/*
 * Hooks the game renderer for the pause stage. Each render call first advances the stage through
 * PauseStage.frame. Around bobHurt and bobView, the top pose and normal matrices are saved before
 * the bob is applied. Afterwards they are blended back towards that snapshot, so only the fraction
 * given by PauseStage.bobKeep of each bob remains.
 */
package org.melmevik.polyplus.mixin.client.pause;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class MixinPauseRenderer {
    /**
     * These scratch matrices are shared by both bob hooks. The HEAD hook writes them and the
     * RETURN hook of the same call reads them, so their contents only matter between those two
     * points.
     */
    @Unique
    private static final Matrix4f polyplus$bobPose = new Matrix4f();
    @Unique
    private static final Matrix3f polyplus$bobNormal = new Matrix3f();

    @Inject(
        method = "render",
        at = @At("HEAD")
    )
    private void polyplus$stepPauseStage(CallbackInfo ci) {
        PauseStage.frame();
    }

    @Inject(
        method = {
            "bobHurt",
            "bobView"
        },
        at = @At("HEAD")
    )
    private void polyplus$keepPauseBob(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        polyplus$bobPose.set(poseStack.last().pose());
        polyplus$bobNormal.set(poseStack.last().normal());
    }

    @Inject(
        method = {
            "bobHurt",
            "bobView"
        },
        at = @At("RETURN")
    )
    private void polyplus$fadePauseBob(CallbackInfo ci, @Local(argsOnly = true) PoseStack poseStack) {
        float keep = PauseStage.bobKeep();
        // A keep of 1 or more leaves the full bob, so no blending is done.
        if (keep >= 1f) return;

        // Blend from the pre-bob pose towards the bobbed one by the kept fraction
        PoseStack.Pose last = poseStack.last();
        // This computes snapshot + (bobbed - snapshot) * keep and writes it into the stack's own
        // matrix. A keep of 0 restores the pre-bob pose, and a keep of 0.25 leaves a quarter of
        // the bob.
        polyplus$bobPose.lerp(last.pose(), keep, last.pose());
        polyplus$bobNormal.lerp(last.normal(), keep, last.normal());
    }
}
