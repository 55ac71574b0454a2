package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calling this still passes through MixinPingPick's head hook on method_1511.
 */
@Mixin(class_310.class)
public interface PingPickInvoker {
    // runs the vanilla pick on demand
    @Invoker("method_1511")
    void polyplus$pick();
}
