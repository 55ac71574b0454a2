// Stand-in for Minecraft's pressable widget base (host class, not rebuilt): what the screens' buttons
// are, as the lobby's server list and the pause panel look them up among a screen's children.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int width, int height, Component message) {
        super(width, height, message);
    }

    /** What pressing the button does. */
    public abstract void onPress();

    /** A press by a key or click (with its modifiers), as current versions call it. */
    public void onPress(net.minecraft.client.input.InputWithModifiers input) {
        onPress();
    }

    @Override
    public void onClick(double x, double y) {
        onPress();
    }

    /** Intermediary name of {@link #onPress}. */
    public void method_25306() {
        onPress();
    }
}
