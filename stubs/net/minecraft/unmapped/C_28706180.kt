// Hashed (1.8.9) name of the sound categories (stand-in net.minecraft.sounds.SoundSource).
package net.minecraft.unmapped

typealias C_28706180 = net.minecraft.sounds.SoundSource
