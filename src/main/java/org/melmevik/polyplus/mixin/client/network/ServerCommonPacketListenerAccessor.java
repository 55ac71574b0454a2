/*
 * Casting a C_99660737 instance to this interface returns its f_88877238 field typed as
 * Connection, the same field MixinServerGamePacketListenerImpl reads through @Shadow.
 */
package org.melmevik.polyplus.mixin.client.network;

import net.minecraft.network.Connection;
import net.minecraft.unmapped.C_99660737;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the connection off a server-side listener. */
@Mixin(C_99660737.class)
public interface ServerCommonPacketListenerAccessor {

    @Accessor("f_88877238")
    Connection getPolyplusConnection();
}
