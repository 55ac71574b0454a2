// Intermediary name of the stand-in RemotePlayer.
package net.minecraft

typealias class_745 = net.minecraft.client.player.RemotePlayer
