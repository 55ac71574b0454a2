package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_429;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessor for the previous screen of {@link class_429}. */
@Mixin(class_429.class)
public interface SettingsOptionsScreenAccessor {
    /** Screen to return to when the user leaves the Options screen. */
    @Accessor("field_2501")
    class_437 polyplus$optionsLastScreen();
}
