// Intermediary name of the stand-in SoundEvent.
package net.minecraft

typealias class_3414 = net.minecraft.sounds.SoundEvent
