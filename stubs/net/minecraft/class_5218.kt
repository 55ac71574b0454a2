// Intermediary name of the stand-in Minecraft LevelResource.
package net.minecraft

typealias class_5218 = net.minecraft.world.level.storage.LevelResource
