// Intermediary name of the stand-in Minecraft ServerList.
package net.minecraft

typealias class_641 = net.minecraft.client.multiplayer.ServerList
