/*
 * Sets the int field f_89727493 of C_47540058 through a setter that Mixin generates.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_47540058;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_47540058.class)
public interface ParticleAccessor {

    @Accessor("f_89727493")
    void polyplus$setLifetime(int value);
}
