package org.melmevik.polyplus.mixin.client.pause;

import net.minecraft.unmapped.C_35412243;
import net.minecraft.unmapped.C_37925375;

import org.melmevik.polyplus.client.gui.pausescreen.PauseStage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sinks the first-person hand by the eased {@link PauseStage} hand sink.
 */
@Mixin(C_35412243.class)
public class MixinPauseHand {

    // How far down the hand is moved at full sink.
    @Unique
    private static final float POLYPLUS_SINK = 0.7F;

    /**
     * At HEAD the translation applies to everything the hand draw does after it.
     */
    @Inject(method = "m_03415899", at = @At("HEAD"))
    private void polyplus$sinkHand(float tickDelta, CallbackInfo ci) {
        float sink = PauseStage.handSink();
        // Example: handSink() 0.5 moves the hand down 0.35, and 0 leaves it in place.
        C_37925375.m_36201038(0.0F, -sink * POLYPLUS_SINK, 0.0F);
    }
}
