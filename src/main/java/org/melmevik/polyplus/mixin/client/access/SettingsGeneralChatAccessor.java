/*
 * Calls ChatOptionsScreen's private static options(Options), which returns the option instances
 * the vanilla chat settings screen lists.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.options.ChatOptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Builds the vanilla chat settings options list. */
@SuppressWarnings("unused")
@Mixin(ChatOptionsScreen.class)
public interface SettingsGeneralChatAccessor {
    /**
     * Static invoker: Mixin turns the body into a direct call, so no screen instance is needed.
     */
    @Invoker("options")
    static OptionInstance<?>[] polyplus$options(Options options) {
        // Runs only if the mixin is not applied.
        throw new AssertionError();
    }
}
