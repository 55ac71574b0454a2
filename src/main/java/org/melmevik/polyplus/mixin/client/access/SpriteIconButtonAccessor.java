/*
 * Reads the sprite set and the icon width and height stored on a SpriteIconButton.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.WidgetSprites;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sprite and its size on {@link SpriteIconButton}.
 */
@Mixin(SpriteIconButton.class)
public interface SpriteIconButtonAccessor {
    @Accessor("sprite")
    WidgetSprites polyplus$sprite();

    /**
     * These two fields hold the icon's size, which is kept apart from the button's own width and
     * height.
     */
    @Accessor("spriteWidth")
    int polyplus$spriteWidth();

    @Accessor("spriteHeight")
    int polyplus$spriteHeight();
}
