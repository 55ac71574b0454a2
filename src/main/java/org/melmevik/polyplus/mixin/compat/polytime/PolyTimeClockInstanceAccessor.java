/*
 * Exposes the client clock instance's totalTicks field, so MixinPolyTimeClockManager can read it
 * after casting each instance.
 */
package org.melmevik.polyplus.mixin.compat.polytime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads {@code ClientClockManager.ClientClockInstance.totalTicks}. */
@Mixin(targets = "net.minecraft.client.ClientClockManager$ClientClockInstance")
public interface PolyTimeClockInstanceAccessor {
    @Accessor("totalTicks")
    long polyplus$totalTicks();
}
