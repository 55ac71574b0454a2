/*
 * Reads the SoundEngine's map that pairs sound instances with their channel handles.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes an engine's map from sound instance to channel handle. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {
    /**
     * Returns the engine's own map object, so changes made through it affect the engine.
     */
    @Accessor("instanceToChannel")
    Map<SoundInstance, ChannelAccess.ChannelHandle> polyplus$channels();
}
