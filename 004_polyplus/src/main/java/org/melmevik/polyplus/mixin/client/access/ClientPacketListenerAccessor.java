package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_88014908;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no members, so applying it exposes nothing from C_88014908.
 */
@Mixin(C_88014908.class)
public interface ClientPacketListenerAccessor {
}
