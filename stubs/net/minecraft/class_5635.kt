// Intermediary name of the stand-in PowderSnowBlock.
package net.minecraft

typealias class_5635 = net.minecraft.world.level.block.PowderSnowBlock
