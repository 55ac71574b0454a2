// Intermediary name of the stand-in Minecraft Options.
package net.minecraft

typealias class_315 = net.minecraft.client.Options
