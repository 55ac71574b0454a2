// Stand-in for Replay Mod's folders service (another mod, not rebuilt): the replay folder in the
// game folder.
package com.replaymod.core.files;

import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;

public class ReplayFoldersService {
    public Path getReplayFolder() {
        return FabricLoader.getInstance().getGameDir().resolve("replay_recordings");
    }
}
