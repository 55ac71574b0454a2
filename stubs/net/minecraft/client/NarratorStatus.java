// Stand-in for Minecraft's narrator setting (host class, not rebuilt).
package net.minecraft.client;

public enum NarratorStatus {
    OFF,
    ALL,
    CHAT,
    SYSTEM
}
