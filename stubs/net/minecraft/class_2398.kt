// Intermediary name of the stand-in ParticleTypes.
package net.minecraft

typealias class_2398 = net.minecraft.core.particles.ParticleTypes
