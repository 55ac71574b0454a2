// Intermediary name of the stand-in ClientPacketListener.
package net.minecraft

typealias class_634 = net.minecraft.client.multiplayer.ClientPacketListener
