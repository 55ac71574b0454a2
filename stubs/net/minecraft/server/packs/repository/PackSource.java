// Stand-in for Minecraft's pack source (host class, not rebuilt): where a pack came from.
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT,
    BUILT_IN,
    FEATURE,
    WORLD,
    SERVER
}
