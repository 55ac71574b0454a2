package org.melmevik.polyplus.mixin.client.access;

import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the value-label function, the tooltip supplier, and the caption of {@link OptionInstance}.
 */
@Mixin(OptionInstance.class)
public interface SettingsOptionInstanceAccessor {
    /**
     * The vanilla value-label field is named toString. The Object type hides the option's value
     * type, so callers must pass a value of the option's own type.
     */
    @Accessor("toString")
    Function<Object, Component> polyplus$valueLabel();

    @Accessor("tooltip")
    OptionInstance.TooltipSupplier<Object> polyplus$tooltip();

    @Accessor("caption")
    Component polyplus$caption();
}
