// Intermediary name of the stand-in Minecraft LivingEntity.
package net.minecraft

typealias class_1309 = net.minecraft.world.entity.LivingEntity
