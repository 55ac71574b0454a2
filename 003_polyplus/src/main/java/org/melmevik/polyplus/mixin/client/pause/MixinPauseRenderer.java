/*
 * This mixin steps PauseStage once per method_3192 call and reports the useFovSetting flag of each
 * method_3196 call. It also scales back what method_3198 and method_3186 do to the top class_4587
 * entry. At the head of either method the two static matrices snapshot that entry; at return the
 * entry is blended back toward the snapshot by PauseStage.bobKeep(). The snapshot is shared static
 * state, so each head hook must pair with its own return hook without another call between them.
 */
package org.melmevik.polyplus.mixin.client.pause;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public class MixinPauseRenderer {
    /**
     * These matrices are reused scratch storage, not allocated per call, and hold only the latest
     * head snapshot.
     */
    @Unique
    private static final Matrix4f polyplus$bobPose = new Matrix4f();
    @Unique
    private static final Matrix3f polyplus$bobNormal = new Matrix3f();

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void polyplus$stepPauseStage(CallbackInfo ci) {
        PauseStage.frame();
    }

    @Inject(method = {"method_3198", "method_3186"}, at = @At("HEAD"))
    private void polyplus$keepPauseBob(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        polyplus$bobPose.set(poseStack.method_23760().method_23761());
        polyplus$bobNormal.set(poseStack.method_23760().method_23762());
    }

    @Inject(method = {"method_3198", "method_3186"}, at = @At("RETURN"))
    private void polyplus$fadePauseBob(CallbackInfo ci, @Local(argsOnly = true) class_4587 poseStack) {
        float keep = PauseStage.bobKeep();
        // At 1 or above, the method's changes are kept in full and the snapshot goes unused.
        if (keep >= 1f) {
            return;
        }
        class_4587.class_4665 last = poseStack.method_23760();
        // JOML lerp writes snapshot + (current - snapshot) * keep into the entry. For example,
        // keep 0.25 retains a quarter of the change the method made, and keep 0 restores the
        // snapshot exactly.
        polyplus$bobPose.lerp(last.method_23761(), keep, last.method_23761());
        polyplus$bobNormal.lerp(last.method_23762(), keep, last.method_23762());
    }

    @Inject(method = "method_3196", at = @At("HEAD"))
    private void polyplus$pauseFovPass(class_4184 camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<?> cir) {
        PauseStage.fovPass(useFovSetting);
    }
}
