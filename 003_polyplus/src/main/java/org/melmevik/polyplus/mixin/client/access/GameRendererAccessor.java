/*
 * Mixin accessor exposing the class_9920 stored in field_53066 of class_757 through a getter on
 * cast instances.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_757;
import net.minecraft.class_9920;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_53066")
    class_9920 polyplus$resourcePool();
}
