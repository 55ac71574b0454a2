/*
 * Casting a C_03140863 instance to this interface lets other code call its m_68068742 directly
 * with any tickDelta and flag.
 */
package org.melmevik.polyplus.mixin.client.ping;

import net.minecraft.unmapped.C_03140863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the renderer's fov calculation.
 */
@Mixin(C_03140863.class)
public interface PingFovInvoker {

    @Invoker("m_68068742")
    float polyplus$pingFov(float tickDelta, boolean fovChanged);
}
