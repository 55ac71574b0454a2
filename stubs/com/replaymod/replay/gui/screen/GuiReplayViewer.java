// Stand-in for Replay Mod's replay browser screen (another mod, not rebuilt).
package com.replaymod.replay.gui.screen;

import com.replaymod.lib.de.johni0702.minecraft.gui.container.AbstractGuiScreen;
import com.replaymod.replay.ReplayModReplay;

public class GuiReplayViewer extends AbstractGuiScreen {
    public GuiReplayViewer(ReplayModReplay mod) {
        super("Replay Viewer");
    }
}
