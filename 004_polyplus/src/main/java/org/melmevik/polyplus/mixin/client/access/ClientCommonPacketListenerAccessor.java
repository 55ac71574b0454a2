/*
 * Exposes the C_05587068 stored in field f_62887500 of C_88014908 through a generated getter, so
 * callers can read it without reflection.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_05587068;
import net.minecraft.unmapped.C_88014908;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_88014908.class)
public interface ClientCommonPacketListenerAccessor {

    @Accessor("f_62887500")
    C_05587068 polyplus$getConnection();
}
