/*
 * Reads the Thread stored in MinecraftServer's field f_75639666 through a getter that Mixin
 * generates.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
    @Accessor("f_75639666") Thread polyplus$getThread();
}
