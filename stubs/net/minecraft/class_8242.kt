// Intermediary name of the stand-in Minecraft sign text.
package net.minecraft

typealias class_8242 = net.minecraft.world.level.block.entity.SignText
