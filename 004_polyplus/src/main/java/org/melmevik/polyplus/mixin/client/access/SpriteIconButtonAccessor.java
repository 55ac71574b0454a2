/*
 * Read-only Mixin accessors on class_8662 that return its class_2960 field and two int fields,
 * named here as sprite, width and height.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_2960;
import net.minecraft.class_8662;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8662.class)
public interface SpriteIconButtonAccessor {
    @Accessor("field_45379")
    class_2960 polyplus$sprite();

    @Accessor("field_45380")
    int polyplus$spriteWidth();

    @Accessor("field_45381")
    int polyplus$spriteHeight();
}
