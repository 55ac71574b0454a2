package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.class_1940;
import net.minecraft.class_31;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Mutable accessor for the settings of {@link class_31}. */
@Mixin(class_31.class)
public interface PrimaryLevelDataAccessor {
    /** Current level settings. */
    @Accessor("field_25030")
    class_1940 polyplus$getSettings();

    /** Replaces the level settings. */
    @Mutable
    @Accessor("field_25030")
    void polyplus$setSettings(class_1940 settings);
}
