/*
 * Reads the class_11939 in field_62618 of class_702, the same type whose instance
 * MinecraftAccessor can replace.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_11939;
import net.minecraft.class_702;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_702.class)
public interface ParticleEngineAccessor {
    @Accessor("field_62618")
    class_11939 polyplus$resources();
}
