// Intermediary name of the stand-in FluidTags.
package net.minecraft

typealias class_3486 = net.minecraft.tags.FluidTags
