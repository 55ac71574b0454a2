/*
 * Exposes the C_05587068 stored in field f_40997890 of C_22489475 through a generated getter, so
 * callers can read it without reflection.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_22489475;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_22489475.class)
public interface ClientHandshakePacketListenerAccessor {

    @Accessor("f_40997890")
    C_05587068 polyplus$getConnection();
}
