// Stand-in for the Flashback mod's entry points (another mod, not rebuilt): its replay folder, the
// recorder while a recording runs, and the replay world that is open. It records and plays nothing
// back; finishing or cancelling only ends the recorder. Started by its client entrypoint (the installed
// mod's fabric.mod.json), it opens its replay browser once a finished recording's world is left, over
// the first screen it may replace. The listed MixinFlashbackScreens' return hook runs in canReplaceScreen.
package com.moulberry.flashback;

import com.moulberry.flashback.record.Recorder;
import com.moulberry.flashback.screen.select_replay.SelectReplayScreen;
import java.nio.file.Path;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.melmevik.polyplus.mixin.compat.flashback.MixinFlashbackScreens;

public class Flashback implements ClientModInitializer {
    public static Recorder RECORDER;

    private static Path openReplay;

    /** A recording was finished: the browser opens once its world is left. */
    private static boolean showReplays;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (showReplays && client.level == null && canReplaceScreen(client.getScreen())) {
                showReplays = false;
                client.setScreen(new SelectReplayScreen(client.getScreen()));
            }
        });
    }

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
        boolean replaces = screen == null || screen instanceof TitleScreen;
        return (boolean) MixinHandlers.callStatic(MixinFlashbackScreens.class, "polyplus$openOverMainMenu", replaces, screen);
    }

    public static void startRecordingReplay() {
        if (RECORDER == null) RECORDER = new Recorder();
    }

    public static void pauseRecordingReplay(boolean paused) {
        if (RECORDER != null) RECORDER.setPaused(paused);
    }

    public static void finishRecordingReplay() {
        if (RECORDER != null) showReplays = true;
        RECORDER = null;
    }

    public static void cancelRecordingReplay() {
        RECORDER = null;
    }
}
