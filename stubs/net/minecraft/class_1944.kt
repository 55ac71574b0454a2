// Intermediary name of the stand-in LightLayer.
package net.minecraft

typealias class_1944 = net.minecraft.world.level.LightLayer
