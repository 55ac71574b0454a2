// Intermediary name of the stand-in Minecraft Enemy.
package net.minecraft

typealias class_1569 = net.minecraft.world.entity.monster.Enemy
