// Intermediary name of the stand-in FlatLevelGeneratorPreset.
package net.minecraft

typealias class_7142 = net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset
