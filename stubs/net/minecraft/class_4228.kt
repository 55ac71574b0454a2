// Intermediary name of the stand-in JOrbisAudioStream.
package net.minecraft

typealias class_4228 = net.minecraft.client.sounds.JOrbisAudioStream
