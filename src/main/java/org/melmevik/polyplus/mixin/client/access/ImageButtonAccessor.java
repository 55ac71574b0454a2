/*
 * Reads the WidgetSprites set that an ImageButton keeps private and draws from.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.WidgetSprites;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads {@link ImageButton}'s sprite set. */
@Mixin(ImageButton.class)
public interface ImageButtonAccessor {
    /**
     * Returns the stored sprite set itself; no setter is declared.
     */
    @Accessor("sprites")
    WidgetSprites polyplus$sprites();
}
