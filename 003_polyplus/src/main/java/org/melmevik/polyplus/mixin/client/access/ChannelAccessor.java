/*
 * Reads the int field field_18893 of class_4224, an object that ChannelHandleAccessor can supply.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_4224;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4224.class)
public interface ChannelAccessor {
    @Accessor("field_18893")
    int polyplus$source();
}
