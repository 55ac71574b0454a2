/*
 * Hands out the Set of C_68333747 stored in field f_84097449 of C_24384787; the result is the
 * target's own set object.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.Set;

import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_68333747;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_24384787.class)
public interface WorldRendererAccessor {

    @Accessor("f_84097449")
    Set<C_68333747> polyplus$dirtyChunks();
}
