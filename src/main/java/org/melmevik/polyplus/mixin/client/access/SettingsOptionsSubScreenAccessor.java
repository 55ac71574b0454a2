package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link OptionsSubScreen#lastScreen}, the screen to return to when a settings category closes. */
@Mixin(OptionsSubScreen.class)
public interface SettingsOptionsSubScreenAccessor {
    /**
     * Getter only, with no setter generated, so the return target cannot be changed through this.
     */
    @Accessor("lastScreen")
    Screen polyplus$lastScreen();
}
