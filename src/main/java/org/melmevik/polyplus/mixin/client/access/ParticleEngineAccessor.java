/*
 * Reads the ParticleResources that ParticleEngine keeps in its private resourceManager field.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link ParticleEngine}'s particle-resource manager field. */
@SuppressWarnings("unused")
@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    /**
     * The annotation value, not the method name, picks the field, so the two can differ.
     */
    @Accessor("resourceManager")
    ParticleResources polyplus$resources();
}
