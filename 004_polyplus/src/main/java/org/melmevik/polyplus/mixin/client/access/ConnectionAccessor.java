/*
 * Lets callers overwrite the SocketAddress held in field f_25714849 of C_05587068 through a setter
 * that Mixin generates when the interface is applied.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.net.SocketAddress;

import net.minecraft.unmapped.C_05587068;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_05587068.class)
public interface ConnectionAccessor {

    @Accessor("f_25714849")
    void polyplus$setAddress(SocketAddress address);
}
