// Intermediary name of the stand-in AbstractClientPlayer.
package net.minecraft

typealias class_742 = net.minecraft.client.player.AbstractClientPlayer
