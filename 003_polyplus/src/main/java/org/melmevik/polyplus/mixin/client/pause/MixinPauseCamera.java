/*
 * After class_4184.method_19321 finishes, this mixin hands the camera's current entity, position,
 * rotation and one blended float to PauseStage.pose. When pose returns a value, the camera's
 * rotation and position are replaced with it. Only class_1309 entities are staged. Any other
 * entity, or a null pose, leaves the camera as method_19321 left it.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class MixinPauseCamera {
    @Shadow
    private class_1297 field_18711;

    @Shadow
    private class_243 field_18712;

    @Shadow
    private float field_18717;

    @Shadow
    private float field_18718;

    @Shadow
    private float field_18721;

    @Shadow
    private float field_18722;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19322(class_243 position);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void polyplus$pauseStage(class_1937 level, class_1297 entity, boolean detached, boolean mirrored, float partialTicks, CallbackInfo ci) {
        polyplus$applyStage(partialTicks);
    }

    @Unique
    private void polyplus$applyStage(float partialTicks) {
        // instanceof is also false for null, so a missing field_18711 returns early too.
        if (!(field_18711 instanceof class_1309 living)) {
            return;
        }
        // field_18718 is passed before field_18717. Both are plain floats, so swapping them would
        // still compile but hand PauseStage.pose the wrong values.
        PauseStage.Pose pose = PauseStage.pose(living, partialTicks,
                field_18712.field_1352, field_18712.field_1351, field_18712.field_1350,
                field_18718, field_18717, class_3532.method_16439(partialTicks, field_18722, field_18721));
        if (pose == null) {
            return;
        }
        method_19325(pose.yaw, pose.pitch);
        // A fresh class_243 is built from the pose coordinates on each frame that is staged.
        method_19322(new class_243(pose.x, pose.y, pose.z));
    }
}
