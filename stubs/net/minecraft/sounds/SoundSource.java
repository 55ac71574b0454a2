// Stand-in for Minecraft's sound categories (host class, not rebuilt).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE,
    UI;

    /** Intermediary name of PLAYERS. */
    public static final SoundSource field_15248 = PLAYERS;
}
