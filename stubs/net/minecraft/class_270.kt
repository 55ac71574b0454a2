// Intermediary name of the stand-in Team.
package net.minecraft

typealias class_270 = net.minecraft.world.scores.Team
