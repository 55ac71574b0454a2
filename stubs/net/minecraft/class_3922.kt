// Intermediary name of the stand-in CampfireBlock.
package net.minecraft

typealias class_3922 = net.minecraft.world.level.block.CampfireBlock
