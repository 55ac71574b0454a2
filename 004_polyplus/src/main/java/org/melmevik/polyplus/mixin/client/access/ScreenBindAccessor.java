/*
 * Mixin accessor on class_437 that only writes fields, letting code assign a screen instance's
 * class_310 and class_327 references directly.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_437.class)
public interface ScreenBindAccessor {
    @Accessor("field_22787")
    void polyplusSetMinecraft(class_310 minecraft);

    @Accessor("field_22793")
    void polyplusSetFont(class_327 font);
}
