// Intermediary name of the stand-in LocalPlayer.
package net.minecraft

typealias class_746 = net.minecraft.client.player.LocalPlayer
