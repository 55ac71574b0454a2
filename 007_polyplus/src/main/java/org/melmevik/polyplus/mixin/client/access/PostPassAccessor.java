/*
 * Exposes the class_5944 stored in class_283's field_53927 through a mixin accessor, read by
 * casting an instance to this interface.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_283;
import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_283.class)
public interface PostPassAccessor {
    @Accessor("field_53927")
    class_5944 polyplus$shader();
}
