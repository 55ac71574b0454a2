/*
 * Makes the narrator report off and inactive whenever the disable-while-muted option is on and
 * either the master or voice volume is at zero. It does this by rewriting the return values of
 * getStatus and isActive through one shared check. It also cancels checkStatus outright, so
 * vanilla's body never runs. A text-to-speech library that failed to initialize is only logged,
 * and only when the check came from a key press.
 */
package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.text2speech.Narrator;

import net.minecraft.client.GameNarrator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Options;
import net.minecraft.sounds.SoundSource;

import org.melmevik.polyplus.client.PolyPlusConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Honors the mute-narrator-while-muted setting. */
@Mixin(GameNarrator.class)
public class MixinGameNarrator {

    @Unique
    private static final Logger POLYPLUS_LOGGER = LoggerFactory.getLogger("polyplus/narrator");

    @Shadow
    @Final
    private Narrator narrator;

    @Unique
    private static boolean polyplus$isMuted() {
        // With the option off the check returns false, and both getters keep vanilla's result.
        if (!PolyPlusConfig.getDisableNarratorWhileMuted()) return false;

        Options options = Minecraft.getInstance().options;
        // A volume of zero or below on either source counts as muted; while options are not yet
        // loaded the narrator counts as unmuted.
        return options != null && (options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F || options.getSoundSourceVolume(SoundSource.VOICE) <= 0.0F);
    }

    // reports the narrator as off while master or voice volume is muted
    @ModifyReturnValue(method = "getStatus", at = @At("RETURN"))
    private NarratorStatus polyplus$offWhileMuted(NarratorStatus original) {
        return polyplus$isMuted() ? NarratorStatus.OFF : original;
    }

    // inactive while master or voice volume is muted
    @ModifyReturnValue(method = "isActive", at = @At("RETURN"))
    private boolean polyplus$inactiveWhileMuted(boolean original) {
        return original && !polyplus$isMuted();
    }

    // skips vanilla's narrator failure dialog and only logs the failure
    @Inject(method = "checkStatus", at = @At("HEAD"), cancellable = true)
    private void polyplus$skipNarratorFailureDialog(boolean pressed, CallbackInfo ci) {
        if (pressed && !this.narrator.active()) {
            POLYPLUS_LOGGER.warn("Text-to-speech library failed to initialize; narrator is unavailable");
        }
        // Cancels on every call, not only on failure, so the original checkStatus never runs.
        ci.cancel();
    }
}
