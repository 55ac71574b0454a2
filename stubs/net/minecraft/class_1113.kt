// Intermediary name of the stand-in SoundInstance.
package net.minecraft

typealias class_1113 = net.minecraft.client.resources.sounds.SoundInstance
