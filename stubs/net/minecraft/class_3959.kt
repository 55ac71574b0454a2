// Intermediary name of the stand-in Minecraft ClipContext.
package net.minecraft

typealias class_3959 = net.minecraft.world.level.ClipContext
