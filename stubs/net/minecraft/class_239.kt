// Intermediary name of the stand-in Minecraft HitResult.
package net.minecraft

typealias class_239 = net.minecraft.world.phys.HitResult
