/*
 * Cast an AbstractWidget to this interface to read its private tooltip holder; Mixin adds the
 * interface to the widget class at load time.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.WidgetTooltipHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link net.minecraft.client.gui.components.AbstractWidget#tooltip}.
 */
@SuppressWarnings("unused")
@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {
    /**
     * Getter only; the holder can be read but not replaced through this interface.
     */
    @Accessor("tooltip")
    WidgetTooltipHolder polyplus$tooltip();
}
