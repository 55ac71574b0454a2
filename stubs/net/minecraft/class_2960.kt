// Intermediary name of the stand-in Identifier (ResourceLocation).
package net.minecraft

typealias class_2960 = net.minecraft.resources.Identifier
