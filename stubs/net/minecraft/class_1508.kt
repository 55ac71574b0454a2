// Intermediary name of the stand-in Minecraft EnderDragonPart.
package net.minecraft

typealias class_1508 = net.minecraft.world.entity.boss.enderdragon.EnderDragonPart
