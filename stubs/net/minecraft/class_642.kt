// Intermediary name of the stand-in Minecraft ServerData.
package net.minecraft

typealias class_642 = net.minecraft.client.multiplayer.ServerData
