// Hashed name of the stand-in Minecraft NBT ListTag.
package net.minecraft.unmapped

typealias C_79370641 = net.minecraft.nbt.ListTag
