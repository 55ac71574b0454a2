/*
 * Adds a full-width SoundTweaks button below the sound sliders when SoundTweaksCompat reports it
 * is available, and opens SoundTweaksCompat from this screen when that button is clicked.
 */
package org.melmevik.polyplus.mixin.client;

import net.minecraft.sounds.SoundSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.melmevik.polyplus.compat.SoundTweaksCompat;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundOptionsScreen.class)
public abstract class MixinSoundsScreen extends Screen {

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
        int row = 1 + SoundSource.values().length / 2;
        this.f_78519977.add(new Button(polyplus$SOUNDTWEAKS_BUTTON, this.f_05230747 / 2 - 155,
                this.f_07021018 / 6 - 12 + 24 * row, 310, 20,
                I18n.m_54126296("polyplus.soundTweaks")));
    }

    @Inject(method = "m_30778170", at = @At("HEAD"))
    private void polyplus$openSoundTweaks(Button button, CallbackInfo ci) {
        // Only an enabled button with this id opens SoundTweaks, and every click still falls
        // through to the original handler.
        if (!button.active || button.f_92999450 != 1347179861) return;

        SoundTweaksCompat.openFrom(this);
    }
}
