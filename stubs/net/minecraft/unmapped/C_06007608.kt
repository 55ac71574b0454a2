// Hashed name of the stand-in Minecraft LevelSettings.
package net.minecraft.unmapped

typealias C_06007608 = net.minecraft.world.level.LevelSettings
