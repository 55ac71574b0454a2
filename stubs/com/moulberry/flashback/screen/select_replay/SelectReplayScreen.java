// Stand-in for the Flashback mod's replay browser screen (another mod, not rebuilt): a titled screen
// over the one it opened from, which it goes back to when closed. It lists and plays nothing.
package com.moulberry.flashback.screen.select_replay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectReplayScreen extends Screen {
    private final Screen parent;

    public SelectReplayScreen(Screen parent) {
        super(Component.literal("Flashback replays"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
