// Stand-in for Minecraft's slider widget base (host class, not rebuilt): a widget whose value is
// dragged, which the pause panel leaves out when it mirrors a screen's buttons.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    public AbstractSliderButton(int width, int height, Component message) {
        super(width, height, message);
    }
}
