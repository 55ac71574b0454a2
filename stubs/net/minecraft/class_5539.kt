// Intermediary name of the stand-in Minecraft LevelHeightAccessor.
package net.minecraft

typealias class_5539 = net.minecraft.world.level.LevelHeightAccessor
