// Intermediary name of the stand-in Minecraft ClientLevel.
package net.minecraft

typealias class_638 = net.minecraft.client.multiplayer.ClientLevel
