// Intermediary name of the stand-in Minecraft Projectile.
package net.minecraft

typealias class_1676 = net.minecraft.world.entity.projectile.Projectile
