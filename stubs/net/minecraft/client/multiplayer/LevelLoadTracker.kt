// Stand-in for Minecraft's tracker of a joining world's loading (host class, not rebuilt): whether the level is ready to show.
package net.minecraft.client.multiplayer

class LevelLoadTracker {
    var isLevelReady = false
}
