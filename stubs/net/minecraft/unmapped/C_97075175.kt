// Hashed name of the stand-in Minecraft NBT Tag.
package net.minecraft.unmapped

typealias C_97075175 = net.minecraft.nbt.Tag
