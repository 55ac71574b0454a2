// Intermediary name of the stand-in BlockPos.
package net.minecraft

typealias class_2338 = net.minecraft.core.BlockPos
