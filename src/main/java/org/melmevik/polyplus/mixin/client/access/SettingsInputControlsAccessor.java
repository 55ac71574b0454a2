/*
 * Returns the option instances that ControlsScreen's private static options method builds from a
 * given Options.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the vanilla Controls page's static {@code options} list. */
@Mixin(ControlsScreen.class)
public interface SettingsInputControlsAccessor {
    @Invoker("options")
    static OptionInstance<?>[] polyplus$options(final Options options) {
        // Mixin swaps this body for the real call, so the throw runs only when the mixin did not
        // apply.
        throw new AssertionError();
    }
}
