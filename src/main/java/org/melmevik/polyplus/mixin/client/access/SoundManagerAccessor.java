/*
 * Reads the SoundEngine that a SoundManager holds.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@link SoundManager}'s sound engine. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {
    /**
     * Cast the result to SoundEngineAccessor to reach the engine's channel map.
     */
    @Accessor("soundEngine")
    SoundEngine polyplus$engine();
}
