/*
 * Gives mod code read access to an option's label function, tooltip and caption, and write access
 * to field_37868.
 */
package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code SimpleOption}'s private internals.
 */
@Mixin(class_7172.class)
public interface SettingsOptionInstanceAccessor {
    @Accessor("field_37864")
    Function<Object, class_2561> polyplus$valueLabel();

    @Accessor("field_37863")
    class_7172.class_7277<Object> polyplus$tooltip();

    @Accessor("field_38280")
    class_2561 polyplus$caption();

    /**
     * The generated setter assigns the field directly, without calling any method of class_7172,
     * and its Object parameter means a wrongly typed value is not caught here.
     */
    @Accessor("field_37868")
    void polyplus$setValue(Object value);
}
