// Intermediary name of the stand-in Minecraft ItemEntity.
package net.minecraft

typealias class_1542 = net.minecraft.world.entity.item.ItemEntity
