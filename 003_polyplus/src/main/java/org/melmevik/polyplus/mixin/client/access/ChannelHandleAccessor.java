/*
 * Reads field_18941 of the nested class_4235.class_4236, yielding the class_4224 that
 * ChannelAccessor can then read.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_4224;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4235.class_4236.class)
public interface ChannelHandleAccessor {
    @Accessor("field_18941")
    class_4224 polyplus$channel();
}
