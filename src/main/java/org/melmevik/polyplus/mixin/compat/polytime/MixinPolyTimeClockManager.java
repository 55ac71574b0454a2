package org.melmevik.polyplus.mixin.compat.polytime;

import java.util.Map;

import net.minecraft.client.ClientClockManager;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

import org.melmevik.polyplus.client.lobby.LobbyScene;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the lobby terrain is active, answers a clock's total ticks straight from its clock
 * instance in the shadowed {@code clocks} map, or 0 when the clock has no instance.
 */
@Mixin(ClientClockManager.class)
public class MixinPolyTimeClockManager {
    /**
     * Mirrors the target's own field. Values are read through PolyTimeClockInstanceAccessor.
     */
    @Final
    @Shadow
    private Map<Holder<WorldClock>, ?> clocks;

    /**
     * Outside the lobby terrain the method returns early and vanilla computes the ticks.
     */
    @Inject(method = "getTotalTicks", at = @At(value = "HEAD"), cancellable = true)
    private void polyplus$lobbyClock(Holder<WorldClock> definition, CallbackInfoReturnable<Long> callback) {
        if (!LobbyScene.terrainActive()) return;
        // The cast below assumes each value is a ClockInstance, the accessor's target class.
        Object instance = this.clocks.get(definition);
        // An unknown clock answers 0 instead of falling through to vanilla.
        callback.setReturnValue(instance == null ? 0L : ((PolyTimeClockInstanceAccessor) instance).polyplus$totalTicks());
    }
}
