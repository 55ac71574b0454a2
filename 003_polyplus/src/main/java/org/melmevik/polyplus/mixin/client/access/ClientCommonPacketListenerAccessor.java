/*
 * Returns the class_2535 held in field_45589 of class_8673, an object whose address
 * ConnectionAccessor can then overwrite.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_2535;
import net.minecraft.class_8673;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8673.class)
public interface ClientCommonPacketListenerAccessor {
    @Accessor("field_45589")
    class_2535 polyplus$getConnection();
}
