// Intermediary name of the stand-in SoundManager.
package net.minecraft

typealias class_1144 = net.minecraft.client.sounds.SoundManager
