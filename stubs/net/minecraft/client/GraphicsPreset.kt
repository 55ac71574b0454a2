// Stand-in for Minecraft's graphics preset option values (host class, not rebuilt): the video
// page's quality section opens with this choice.
package net.minecraft.client

enum class GraphicsPreset {
    FAST, FANCY, FABULOUS, CUSTOM
}
