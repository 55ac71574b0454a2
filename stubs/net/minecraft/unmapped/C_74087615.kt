// Hashed name of the stand-in Minecraft NBT CompoundTag.
package net.minecraft.unmapped

typealias C_74087615 = net.minecraft.nbt.CompoundTag
