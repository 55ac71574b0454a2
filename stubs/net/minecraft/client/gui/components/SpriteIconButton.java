// Stand-in for Minecraft's icon button (host class, not rebuilt): a button with a sprite icon beside
// or instead of its label, whose sprite the pause panel shows beside the entry.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class SpriteIconButton extends AbstractButton implements org.melmevik.polyplus.mixin.client.access.SpriteIconButtonAccessor {
    public WidgetSprites polyplus$sprite() {
        return sprite;
    }

    public int polyplus$spriteWidth() {
        return spriteWidth;
    }

    public int polyplus$spriteHeight() {
        return spriteHeight;
    }

    protected final WidgetSprites sprite;
    protected final int spriteWidth;
    protected final int spriteHeight;

    public SpriteIconButton(int width, int height, WidgetSprites sprite, int spriteWidth, int spriteHeight, Component message) {
        super(width, height, message);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }
}
