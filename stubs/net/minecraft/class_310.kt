// Intermediary name of the stand-in Minecraft client.
package net.minecraft

typealias class_310 = net.minecraft.client.Minecraft
