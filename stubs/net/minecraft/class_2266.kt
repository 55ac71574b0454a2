// Intermediary name of the stand-in CactusBlock.
package net.minecraft

typealias class_2266 = net.minecraft.world.level.block.CactusBlock
