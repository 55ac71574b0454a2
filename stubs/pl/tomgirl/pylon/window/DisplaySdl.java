// Stand-in for the Pylon mod's SDL window (another mod, not rebuilt): its raw mouse input toggle.
package pl.tomgirl.pylon.window;

public final class DisplaySdl {
    private static final DisplaySdl INSTANCE = new DisplaySdl();
    private volatile boolean rawInput;

    public static DisplaySdl instance() {
        return INSTANCE;
    }

    public boolean isRawInput() {
        return rawInput;
    }

    public void setRawInput(boolean rawInput) {
        this.rawInput = rawInput;
    }
}
