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

    /** Hashed (1.8.9) name of MASTER. */
    public static final SoundSource f_07609830 = MASTER;

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Hashed (1.8.9) name of getName. */
    public String m_36902584() {
        return getName();
    }

    /** Intermediary name of PLAYERS. */
    public static final SoundSource field_15248 = PLAYERS;
}
