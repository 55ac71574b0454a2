// Intermediary name of the stand-in AbstractSoundInstance.
package net.minecraft

typealias class_1102 = net.minecraft.client.resources.sounds.AbstractSoundInstance
