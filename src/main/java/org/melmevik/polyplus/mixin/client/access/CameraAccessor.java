/*
 * Writes Camera's private position and both eye-height fields directly, with no getters and no
 * other camera state touched.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Camera position and eye-height field setters. */
@SuppressWarnings("unused")
@Mixin(Camera.class)
public interface CameraAccessor {
    /**
     * Assigns the position field as given; no other field is recomputed from it.
     */
    @Accessor("position")
    void polyplus$setPosition(Vec3 position);

    @Accessor("eyeHeight")
    void polyplus$setEyeHeight(float eyeHeight);

    /**
     * Separate from eyeHeight, so callers that change the eye height set both fields themselves.
     */
    @Accessor("eyeHeightOld")
    void polyplus$setEyeHeightOld(float eyeHeightOld);
}
