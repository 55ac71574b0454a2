/*
 * After the target method on class_4184 finishes, asks PauseStage for a pose built from the
 * shadowed entity, position and angle fields, and when it gets one, writes that pose's yaw, pitch
 * and position back through the two shadowed setters.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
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

/**
 * Applies {@link PauseStage}'s pose to the camera every frame, after the vanilla
 * camera has been positioned, so it layers on top of the vanilla setup.
 */
@Mixin(class_4184.class)
public abstract class MixinPauseCamera {
    @Shadow
    private class_1297 field_18711;
    @Shadow
    private class_243 field_18712;
    @Shadow
    private float field_18717, field_18718, field_18721, field_18722;

    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Shadow
    protected abstract void method_19322(class_243 pos);

    /**
     * TAIL runs after the target method's own body, so the pose overwrites the rotation and
     * position it just set.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void polyplus$pauseStage(class_1922 area, class_1297 entity, boolean thirdPerson, boolean thirdPersonReverse, float tickProgress, CallbackInfo ci) {
        applyStage(tickProgress);
    }

    @Unique
    private void applyStage(float tickDelta) {
        // Only a class_1309 entity gets a pose; any other entity, or null, leaves the target's
        // result as is.
        if (!(this.field_18711 instanceof class_1309 living)) return;
        // The last argument is class_3532.method_16439 applied to tickDelta and the two remaining
        // shadowed floats.
        PauseStage.Pose pose = PauseStage.pose(living, tickDelta, this.field_18712.field_1352, this.field_18712.field_1351, this.field_18712.field_1350, this.field_18718, this.field_18717, class_3532.method_16439(tickDelta, this.field_18722, this.field_18721));
        // A null pose skips both setters, so the camera stays where the target method put it.
        if (pose == null) return;
        this.method_19325(pose.yaw, pose.pitch);
        this.method_19322(new class_243(pose.x, pose.y, pose.z));
    }
}
