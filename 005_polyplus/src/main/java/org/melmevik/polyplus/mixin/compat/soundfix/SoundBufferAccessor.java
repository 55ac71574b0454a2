/*
 * Mixin accessor on SoundFix's SoundBuffer that reads its hasAlBuffer field;
 * MixinSoundBufferLibrary casts a finished buffer to it to confirm the discard took effect.
 */
package org.melmevik.polyplus.mixin.compat.soundfix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads whether a SoundFix buffer still holds an OpenAL buffer. */
@Pseudo
@Mixin(targets = "io/github/moehreag/soundfix/b3d_audio/SoundBuffer", remap = false)
public interface SoundBufferAccessor {
    @Accessor(value = "hasAlBuffer", remap = false)
    boolean polyplus$hasAlBuffer();
}
