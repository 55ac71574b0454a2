package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for the previous screen of {@link class_429}. */
@Mixin(OptionsScreen.class)
public interface SettingsOptionsScreenAccessor {
    /** Screen to return to when the user leaves the Options screen. */
    @Accessor("field_2501")
    Screen polyplus$optionsLastScreen();
}
