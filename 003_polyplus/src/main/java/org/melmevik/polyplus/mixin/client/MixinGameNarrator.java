package org.melmevik.polyplus.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_333;
import net.minecraft.class_3419;
import net.minecraft.class_4065;

import org.melmevik.polyplus.client.PolyPlusConfig;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Optional "disable the narrator while the game is muted" setting, controlled by the {@code disableNarrator-
 * WhileMuted} config: the narrator reports itself off while either checked sound volume is at zero.
 */
@Mixin(class_333.class)
public class MixinGameNarrator {

    @Unique
    private static boolean polyplus$isMuted() {
        // The config is checked first, so volumes are not read while the setting is off.
        if (!PolyPlusConfig.getDisableNarratorWhileMuted()) return false;
        final class_315 options = class_310.method_1551().field_1690;
        // Zero or below on either checked channel counts as muted. Null options count as unmuted.
        return options != null && (options.method_1630(class_3419.field_15250) <= 0.0F
            || options.method_1630(class_3419.field_15246) <= 0.0F);
    }

    @ModifyReturnValue(method = "method_20602", at = @At("RETURN"))
    private class_4065 polyplus$offWhileMuted(final class_4065 original) {
        // Only the reported value changes while muted; the stored narrator option is left as is.
        return polyplus$isMuted() ? class_4065.field_18176 : original;
    }

    @ModifyReturnValue(method = "method_1791", at = @At("RETURN"))
    private boolean polyplus$inactiveWhileMuted(final boolean original) {
        // Only narrows the result: a narrator that is already inactive stays inactive.
        return original && !polyplus$isMuted();
    }
}
