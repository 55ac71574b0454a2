/*
 * Mixin setter that overwrites the SocketAddress in field_11645 of class_2535, which either packet
 * listener accessor can supply.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.net.SocketAddress;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2535.class)
public interface ConnectionAccessor {
    @Accessor("field_11645")
    void polyplus$setAddress(SocketAddress address);
}
