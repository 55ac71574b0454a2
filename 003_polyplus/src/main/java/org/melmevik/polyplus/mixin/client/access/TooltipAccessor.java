/*
 * Mixin accessor reading the class_2561 stored in field_41102 of class_7919 through
 * polyplus$message.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_2561;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7919.class)
public interface TooltipAccessor {
    @Accessor("field_41102")
    class_2561 polyplus$message();
}
