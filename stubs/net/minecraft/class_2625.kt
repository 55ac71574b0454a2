// Intermediary name of the stand-in Minecraft sign block entity.
package net.minecraft

typealias class_2625 = net.minecraft.world.level.block.entity.SignBlockEntity
