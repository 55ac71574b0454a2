/*
 * Returns the class_2535 from field_3707 of class_635, the same type that
 * ClientCommonPacketListenerAccessor yields.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_2535;
import net.minecraft.class_635;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_635.class)
public interface ClientHandshakePacketListenerAccessor {
    @Accessor("field_3707")
    class_2535 polyplus$getConnection();
}
