/*
 * Mixin accessor with three setters that write fields of class_4184 on an instance cast to this
 * interface.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4184.class)
public interface CameraAccessor {
    @Accessor("field_18712")
    void polyplus$setPosition(class_243 position);

    /**
     * A void accessor taking one argument is a setter, so these fields are assigned here but get
     * no matching getter in this interface.
     */
    @Accessor("field_18721")
    void polyplus$setEyeHeight(float eyeHeight);

    @Accessor("field_18722")
    void polyplus$setEyeHeightOld(float eyeHeightOld);
}
