// Intermediary name of the stand-in Sound.
package net.minecraft

typealias class_1111 = net.minecraft.client.resources.sounds.Sound
