// Stand-in for Minecraft's pressable widget base (host class, not rebuilt): what the screens' buttons
// are, as the lobby's server list and the pause panel look them up among a screen's children.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int width, int height, Component message) {
        super(width, height, message);
    }
}
