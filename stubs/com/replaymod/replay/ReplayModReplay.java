// Stand-in for Replay Mod's playback module (another mod, not rebuilt): which replay file is open.
// It plays nothing back; starting a replay only makes that file the open one.
package com.replaymod.replay;

import java.io.File;

public class ReplayModReplay {
    public static ReplayModReplay instance = new ReplayModReplay();

    private File replayHandler;

    /** The open replay, or null. */
    public Object getReplayHandler() {
        return replayHandler;
    }

    public void startReplay(File file) {
        this.replayHandler = file;
    }
}
