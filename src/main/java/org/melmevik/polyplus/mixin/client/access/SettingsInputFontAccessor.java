/*
 * Returns the option instances that FontOptionsScreen's private static options method builds from
 * a given Options.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.FontOptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the vanilla Font page's static {@code options} list. */
@Mixin(FontOptionsScreen.class)
public interface SettingsInputFontAccessor {
    @Invoker("options")
    static OptionInstance<?>[] polyplus$options(final Options options) {
        // Mixin rewrites this body when it loads, so the throw fires only without the mixin.
        throw new AssertionError();
    }
}
