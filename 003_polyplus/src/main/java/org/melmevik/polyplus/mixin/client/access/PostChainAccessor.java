/*
 * Returns the List of class_283 from field_1497 of class_279; each element can be cast to
 * PostPassAccessor.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.List;

import net.minecraft.class_279;
import net.minecraft.class_283;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_279.class)
public interface PostChainAccessor {
    @Accessor("field_1497")
    List<class_283> polyplus$passes();
}
