/*
 * Mixin accessor merged into Minecraft, so casting the client to this interface returns its
 * f_45385386 timer field.
 */
package org.melmevik.polyplus.mixin.client.signals;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_82837181;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the client's timer. */
@Mixin(Minecraft.class)
public interface SignalsTimerAccessor {
    @Accessor("f_45385386")
    C_82837181 polyplus$signalTimer();
}
