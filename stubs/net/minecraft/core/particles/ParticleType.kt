// Stand-in for Minecraft's particle type (host class, not rebuilt).
package net.minecraft.core.particles

open class ParticleType<T : ParticleOptions>(val overrideLimiter: Boolean)
