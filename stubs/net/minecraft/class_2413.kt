// Intermediary name of the stand-in MagmaBlock.
package net.minecraft

typealias class_2413 = net.minecraft.world.level.block.MagmaBlock
