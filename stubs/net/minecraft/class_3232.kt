// Intermediary name of the stand-in FlatLevelGeneratorSettings.
package net.minecraft

typealias class_3232 = net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings
