/*
 * Calls MouseSettingsScreen's private static options(Options), which returns the option instances
 * the vanilla mouse settings screen lists.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.MouseSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Builds the vanilla mouse settings options list. */
@SuppressWarnings("unused")
@Mixin(MouseSettingsScreen.class)
public interface SettingsGeneralMouseAccessor {
    /**
     * Static invoker: Mixin turns the body into a direct call, so no screen instance is needed.
     */
    @Invoker("options")
    static OptionInstance<?>[] polyplus$options(Options options) {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }
}
