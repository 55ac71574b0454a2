/*
 * Read-only Mixin accessors that let mod code fetch two private fields of class_757 by casting an
 * instance of it to this interface.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_757;
import net.minecraft.class_758;
import net.minecraft.class_9920;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Accessor("field_60793")
    class_758 polyplus$fogRenderer();

    @Accessor("field_53066")
    class_9920 polyplus$resourcePool();
}
