/*
 * Mixin accessor exposing field_22767 of class_4185, typed as the nested class_4241, through a
 * getter.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_4185;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4185.class)
public interface ButtonAccessor {
    @Accessor("field_22767")
    class_4185.class_4241 polyplus$onPress();
}
