// Stand-in for the Flashback mod's recorder (another mod, not rebuilt): whether it is paused.
package com.moulberry.flashback.record;

public class Recorder {
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
