// Stand-in for Minecraft's light layers (host enum, not rebuilt): sky light and block light.
package net.minecraft.world.level

enum class LightLayer { SKY, BLOCK }
