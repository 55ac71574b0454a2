// Stand-in for Minecraft's kinds of game rule value (host class, not rebuilt).
package net.minecraft.world.level.gamerules;

public enum GameRuleType {
    INT,
    BOOL
}
