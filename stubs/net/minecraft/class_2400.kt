// Intermediary name of the stand-in SimpleParticleType.
package net.minecraft

typealias class_2400 = net.minecraft.core.particles.SimpleParticleType
