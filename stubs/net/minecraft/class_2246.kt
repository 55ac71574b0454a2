// Intermediary name of the stand-in Blocks.
package net.minecraft

typealias class_2246 = net.minecraft.world.level.block.Blocks
