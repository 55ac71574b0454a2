// Stand-in for Replay Mod's GUI library screen (another mod, not rebuilt): a screen that opens itself.
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractGuiScreen extends Screen {
    protected AbstractGuiScreen(String title) {
        super(Component.literal(title));
    }

    public void display() {
        Minecraft.getInstance().setScreen(this);
    }
}
