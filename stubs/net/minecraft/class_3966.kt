// Intermediary name of the stand-in Minecraft EntityHitResult.
package net.minecraft

typealias class_3966 = net.minecraft.world.phys.EntityHitResult
