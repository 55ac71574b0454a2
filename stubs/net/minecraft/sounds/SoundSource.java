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
    UI
}
