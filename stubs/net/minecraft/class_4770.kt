// Intermediary name of the stand-in BaseFireBlock.
package net.minecraft

typealias class_4770 = net.minecraft.world.level.block.BaseFireBlock
