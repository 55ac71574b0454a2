/*
 * Exposes two fields of class_7574: a setter for the class_7563 sender, marked Mutable so it can
 * overwrite a final field, and a getter for the class_7569 field.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_7563;
import net.minecraft.class_7569;
import net.minecraft.class_7574;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7574.class)
public interface ReportingContextAccessor {
    @Mutable
    @Accessor("field_40819")
    void polyplus$setSender(class_7563 sender);

    @Accessor("field_40820")
    class_7569 polyplus$getEnvironment();
}
