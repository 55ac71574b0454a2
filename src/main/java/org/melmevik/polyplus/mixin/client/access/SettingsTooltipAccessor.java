/*
 * Reads the message component stored in a Tooltip.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Tooltip}'s message. */
@Mixin(Tooltip.class)
public interface SettingsTooltipAccessor {
    /**
     * Callers cast a Tooltip to this interface to reach the field.
     */
    @Accessor("message")
    Component polyplus$message();
}
