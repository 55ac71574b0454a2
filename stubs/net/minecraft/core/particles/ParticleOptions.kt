// Stand-in for Minecraft's particle options (host interface, not rebuilt): what a spawned particle is.
package net.minecraft.core.particles

interface ParticleOptions {
    fun getType(): ParticleType<*>
}
