// Intermediary name of the stand-in Minecraft Entity.
package net.minecraft

typealias class_1297 = net.minecraft.world.entity.Entity
