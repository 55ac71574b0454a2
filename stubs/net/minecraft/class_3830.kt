// Intermediary name of the stand-in SweetBerryBushBlock.
package net.minecraft

typealias class_3830 = net.minecraft.world.level.block.SweetBerryBushBlock
