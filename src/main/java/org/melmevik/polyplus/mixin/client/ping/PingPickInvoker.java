/*
 * Exposes pickBlockOrEntity as a callable method. Such calls still pass the HEAD check in
 * MixinPingPick.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Minecraft.class)
public interface PingPickInvoker {
    @Invoker("pickBlockOrEntity")
    void polyplus$pick();
}
