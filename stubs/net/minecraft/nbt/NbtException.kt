// Stand-in for Minecraft's malformed-NBT error (host class, not rebuilt).
package net.minecraft.nbt

class NbtException(message: String) : RuntimeException(message)
