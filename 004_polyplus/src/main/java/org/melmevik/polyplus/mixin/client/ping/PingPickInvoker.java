/*
 * Casting a Minecraft instance to this interface lets callers run m_20685309 on demand.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the game's pick-block action.
 */
@Mixin(Minecraft.class)
public interface PingPickInvoker {

    @Invoker("m_20685309")
    void polyplus$pick();
}
