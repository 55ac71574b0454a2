// Intermediary name of the stand-in Minecraft Vec3.
package net.minecraft

typealias class_243 = net.minecraft.world.phys.Vec3
