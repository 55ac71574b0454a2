/*
 * Mixin accessor reading three fields of class_8662: a class_8666 and two ints, exposed as its
 * sprite width and height.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_8662;
import net.minecraft.class_8666;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8662.class)
public interface SpriteIconButtonAccessor {
    @Accessor("field_45379")
    class_8666 polyplus$sprite();

    @Accessor("field_45380")
    int polyplus$spriteWidth();

    @Accessor("field_45381")
    int polyplus$spriteHeight();
}
