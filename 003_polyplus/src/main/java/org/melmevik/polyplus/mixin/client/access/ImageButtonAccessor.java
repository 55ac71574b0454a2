/*
 * Reads the class_8666 in field_45356 of class_344, the same type that SpriteIconButtonAccessor
 * returns.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_344;
import net.minecraft.class_8666;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_344.class)
public interface ImageButtonAccessor {
    @Accessor("field_45356")
    class_8666 polyplus$sprites();
}
