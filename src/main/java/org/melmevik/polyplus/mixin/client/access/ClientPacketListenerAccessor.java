/*
 * Applies a Mixin interface to ClientPacketListener that declares no members.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientPacketListener.class)
public interface ClientPacketListenerAccessor {
}
