// Stand-in for Minecraft's text label widget base (host class, not rebuilt): a widget that only shows
// text, which the pause panel neither mirrors nor counts as an uncaptured control.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractStringWidget extends AbstractWidget {
    public AbstractStringWidget(int width, int height, Component message) {
        super(width, height, message);
    }
}
