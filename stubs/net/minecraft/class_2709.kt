// Intermediary name of the stand-in Relative.
package net.minecraft

typealias class_2709 = net.minecraft.world.entity.Relative
