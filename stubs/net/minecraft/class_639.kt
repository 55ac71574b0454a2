// Intermediary name of the stand-in Minecraft ServerAddress.
package net.minecraft

typealias class_639 = net.minecraft.client.multiplayer.resolver.ServerAddress
