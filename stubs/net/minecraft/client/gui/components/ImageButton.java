// Stand-in for Minecraft's image button (host class, not rebuilt): a button drawn with a sprite set
// instead of a label, whose sprite the pause panel shows beside the entry.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class ImageButton extends AbstractButton implements org.melmevik.polyplus.mixin.client.access.ImageButtonAccessor {
    public WidgetSprites polyplus$sprites() {
        return sprites;
    }

    protected final WidgetSprites sprites;

    public ImageButton(int width, int height, WidgetSprites sprites, Component message) {
        super(width, height, message);
        this.sprites = sprites;
    }
}
