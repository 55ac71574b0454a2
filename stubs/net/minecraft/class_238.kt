// Intermediary name of the stand-in Minecraft AABB.
package net.minecraft

typealias class_238 = net.minecraft.world.phys.AABB
