/*
 * Generates a setter for the boolean field f_41773555 of C_03140863, so callers can switch that
 * flag directly.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_03140863.class)
public interface GameRendererAccessor {

    @Accessor("f_41773555")
    void polyplus$setRenderBlockOutline(boolean value);
}
