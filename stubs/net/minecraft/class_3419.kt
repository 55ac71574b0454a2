// Intermediary name of the stand-in SoundSource.
package net.minecraft

typealias class_3419 = net.minecraft.sounds.SoundSource
