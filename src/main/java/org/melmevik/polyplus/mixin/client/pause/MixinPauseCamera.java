/*
 * Lets the pause stage take over the camera. After the camera aligns with its entity each frame,
 * the computed position, yaw, pitch and interpolated eye height go to PauseStage.pose, and any
 * pose it returns replaces the camera's rotation and position. A null pose, or a camera entity
 * that is not a LivingEntity, leaves the camera as the game set it.
 */
package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinPauseCamera {
    /**
     * These shadowed fields hold the values the game has just computed for this frame, because the
     * hook runs at the tail of alignWithEntity.
     */
    @Shadow
    private Entity entity;
    @Shadow
    private Vec3 position;
    @Shadow
    private float xRot;
    @Shadow
    private float yRot;
    @Shadow
    private float eyeHeight;
    @Shadow
    private float eyeHeightOld;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(
        method = "alignWithEntity",
        at = @At("TAIL")
    )
    private void polyplus$pauseStage(float partialTicks, CallbackInfo ci) {
        polyplus$applyStage(partialTicks);
    }

    @Unique
    private void polyplus$applyStage(float partialTicks) {
        if (!(this.entity instanceof LivingEntity living)) return;

        // Eye height is blended between the old and current values by the partial tick. For
        // example, a partial tick of 0.5 between 1.5 and 1.62 gives 1.56.
        PauseStage.Pose pose = PauseStage.pose(living, partialTicks, this.position.x, this.position.y, this.position.z, this.yRot, this.xRot, Mth.lerp(partialTicks, this.eyeHeightOld, this.eyeHeight));
        if (pose == null) return;

        // The pose replaces rotation and position outright rather than offsetting them.
        this.setRotation(pose.yaw, pose.pitch);
        this.setPosition(new Vec3(pose.x, pose.y, pose.z));
    }
}
