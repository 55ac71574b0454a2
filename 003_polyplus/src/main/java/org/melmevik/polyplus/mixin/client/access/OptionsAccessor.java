/*
 * Mixin accessor reading the int field field_34784 of class_315 through
 * polyplus$serverRenderDistance.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_315.class)
public interface OptionsAccessor {
    @Accessor("field_34784")
    int polyplus$serverRenderDistance();
}
