// Stand-in for Minecraft's biome (host class, not rebuilt): only named as a type.
package net.minecraft.world.level.biome

class Biome
