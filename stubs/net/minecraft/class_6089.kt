// Intermediary name of the stand-in LightBlock.
package net.minecraft

typealias class_6089 = net.minecraft.world.level.block.LightBlock
