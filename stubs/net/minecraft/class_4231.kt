// Intermediary name of the stand-in SoundBuffer.
package net.minecraft

typealias class_4231 = com.mojang.blaze3d.audio.SoundBuffer
