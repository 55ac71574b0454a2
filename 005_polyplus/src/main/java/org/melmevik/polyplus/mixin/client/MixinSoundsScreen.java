/*
 * Adds a full-width SoundTweaks button below the sound sliders when SoundTweaksCompat reports it
 * is available, and opens SoundTweaksCompat from this screen when that button is clicked.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.unmapped.C_28706180;
import net.minecraft.unmapped.C_38554624;
import net.minecraft.unmapped.C_66909242;
import net.minecraft.unmapped.C_85125467;
import net.minecraft.unmapped.C_85740840;

import org.melmevik.polyplus.compat.SoundTweaksCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_66909242.class)
public abstract class MixinSoundsScreen extends C_85740840 {

    /**
     * Has the same value as the literal compared in the click handler and as the id of the options
     * screen's shader packs button.
     */
    @Unique
    private static final int polyplus$SOUNDTWEAKS_BUTTON = 1347179861;

    @Inject(method = "m_41805697", at = @At("TAIL"))
    private void polyplus$addSoundTweaksButton(CallbackInfo ci) {
        if (!SoundTweaksCompat.available()) return;

        // Places the button one row after the slider rows, counting two per row. For example, 10
        // values give row 6 and y = f_07021018 / 6 - 12 + 144.
        int row = 1 + C_28706180.values().length / 2;
        this.f_78519977.add(new C_85125467(polyplus$SOUNDTWEAKS_BUTTON, this.f_05230747 / 2 - 155,
                this.f_07021018 / 6 - 12 + 24 * row, 310, 20,
                C_38554624.m_54126296("polyplus.soundTweaks")));
    }

    @Inject(method = "m_30778170", at = @At("HEAD"))
    private void polyplus$openSoundTweaks(C_85125467 button, CallbackInfo ci) {
        // Only an enabled button with this id opens SoundTweaks, and every click still falls
        // through to the original handler.
        if (!button.f_89460239 || button.f_92999450 != 1347179861) return;

        SoundTweaksCompat.openFrom(this);
    }
}
