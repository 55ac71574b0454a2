// Intermediary name of the stand-in SimpleSoundInstance.
package net.minecraft

typealias class_1109 = net.minecraft.client.resources.sounds.SimpleSoundInstance
