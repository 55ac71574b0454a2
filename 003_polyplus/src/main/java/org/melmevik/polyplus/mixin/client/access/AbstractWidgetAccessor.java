/*
 * Mixin accessor that lets other code read field_41095 of class_339 by casting an instance to this
 * interface.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_339;
import net.minecraft.class_9110;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_339.class)
public interface AbstractWidgetAccessor {
    @Accessor("field_41095")
    class_9110 polyplus$tooltip();
}
