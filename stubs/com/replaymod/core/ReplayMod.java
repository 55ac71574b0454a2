// Stand-in for Replay Mod's core (another mod, not rebuilt): its instance, where its replays are kept
// and which replay files this game version can play.
package com.replaymod.core;

import com.replaymod.core.files.ReplayFoldersService;
import net.minecraft.SharedConstants;

public class ReplayMod {
    public static ReplayMod instance = new ReplayMod();

    public final ReplayFoldersService folders = new ReplayFoldersService();

    /** Whether a replay of that file format, recorded with that protocol, plays on this version. */
    public static boolean isCompatible(int fileFormatVersion, int protocolVersion) {
        return protocolVersion == SharedConstants.getCurrentVersion().protocolVersion();
    }
}
