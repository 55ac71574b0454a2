/*
 * Replaces the remote address stored on a Connection through a Mixin-generated setter.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.net.SocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a {@link Connection}'s address field for writing. */
@SuppressWarnings("unused")
@Mixin(Connection.class)
public interface ConnectionAccessor {
    /**
     * Setter only; the field is written directly, and nothing else on the connection changes with
     * it.
     */
    @Accessor("address")
    void polyplus$setAddress(SocketAddress address);
}
