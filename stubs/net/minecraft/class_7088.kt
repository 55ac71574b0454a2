// Intermediary name of the stand-in FlatLevelGeneratorPresetTags.
package net.minecraft

typealias class_7088 = net.minecraft.tags.FlatLevelGeneratorPresetTags
