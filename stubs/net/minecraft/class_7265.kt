// Intermediary name of the stand-in Minecraft ContainerEntity.
package net.minecraft

typealias class_7265 = net.minecraft.world.entity.vehicle.ContainerEntity
