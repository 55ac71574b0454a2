// Stand-in for the Flashback mod's entry points (another mod, not rebuilt): its replay folder, the
// recorder while a recording runs, and the replay world that is open. It records and plays nothing
// back; finishing or cancelling only ends the recorder.
package com.moulberry.flashback;

import com.moulberry.flashback.record.Recorder;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Flashback {
    public static Recorder RECORDER;

    private static Path openReplay;

    public static Path getReplayFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("flashback").resolve("replays");
    }

    public static boolean isInReplay() {
        return openReplay != null;
    }

    public static void openReplayWorld(Path path) {
        openReplay = path;
    }

    /** Whether Flashback may put its own screen (a replay's browser) in place of [screen]: none, or the title screen. */
    public static boolean canReplaceScreen(Screen screen) {
        return screen == null || screen instanceof TitleScreen;
    }

    public static void startRecordingReplay() {
        if (RECORDER == null) RECORDER = new Recorder();
    }

    public static void pauseRecordingReplay(boolean paused) {
        if (RECORDER != null) RECORDER.setPaused(paused);
    }

    public static void finishRecordingReplay() {
        RECORDER = null;
    }

    public static void cancelRecordingReplay() {
        RECORDER = null;
    }
}
