// Intermediary name of the stand-in WeighedSoundEvents.
package net.minecraft

typealias class_1146 = net.minecraft.client.sounds.WeighedSoundEvents
