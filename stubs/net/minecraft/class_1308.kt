// Intermediary name of the stand-in Mob.
package net.minecraft

typealias class_1308 = net.minecraft.world.entity.Mob
