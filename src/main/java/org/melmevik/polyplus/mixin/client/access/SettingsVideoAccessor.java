/*
 * Calls VideoSettingsScreen's three private static builders. Each takes an Options and returns the
 * option instances for one section of the page.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the vanilla Video page's static option-builder methods. */
@Mixin(VideoSettingsScreen.class)
public interface SettingsVideoAccessor {
    /**
     * Each of these three calls the target method of the same name. The throws run only if Mixin
     * did not apply.
     */
    @Invoker("displayOptions")
    static OptionInstance<?>[] polyplus$displayOptions(final Options options) {
        throw new AssertionError();
    }

    @Invoker("qualityOptions")
    static OptionInstance<?>[] polyplus$qualityOptions(final Options options) {
        throw new AssertionError();
    }

    @Invoker("preferenceOptions")
    static OptionInstance<?>[] polyplus$preferenceOptions(final Options options) {
        throw new AssertionError();
    }
}
