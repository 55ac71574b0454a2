// Intermediary name of the stand-in SoundEvents.
package net.minecraft

typealias class_3417 = net.minecraft.sounds.SoundEvents
