/*
 * Returns the option instances that AccessibilityOptionsScreen's private static options method
 * builds from a given Options.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the vanilla Accessibility page's static {@code options} list. */
@Mixin(AccessibilityOptionsScreen.class)
public interface SettingsInputAccessibilityAccessor {
    @Invoker("options")
    static OptionInstance<?>[] polyplus$options(final Options options) {
        // Mixin replaces this body, so it runs only if the invoker was never applied.
        throw new AssertionError();
    }
}
