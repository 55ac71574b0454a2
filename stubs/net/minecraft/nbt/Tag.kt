// Stand-in for Minecraft's NBT tag (host class, not rebuilt): a value with its NBT type id.
package net.minecraft.nbt

abstract class Tag(val id: Int)
