/*
 * Mixin invoker interface onto Lighting; cast a Lighting instance to it to run the private
 * updateBuffer.
 */
package org.melmevik.polyplus.mixin.client.access;

import com.mojang.blaze3d.platform.Lighting;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Recomputes Minecraft's packed lighting uniform buffer with given light directions. */
@SuppressWarnings("unused")
@Mixin(Lighting.class)
public interface LightingInvoker {
    /**
     * Mixin generates a bridge that calls updateBuffer with the entry and both direction vectors
     * in this order.
     */
    @Invoker("updateBuffer")
    void polyplus$updateBuffer(
        Lighting.Entry lightingSetup,
        Vector3fc worldDirA,
        Vector3fc worldDirB
    );
}
