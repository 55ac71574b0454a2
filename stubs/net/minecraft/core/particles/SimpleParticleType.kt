// Stand-in for Minecraft's option-less particle type (host class, not rebuilt): the type is its own options.
package net.minecraft.core.particles

class SimpleParticleType(overrideLimiter: Boolean) : ParticleType<SimpleParticleType>(overrideLimiter), ParticleOptions {
    override fun getType(): ParticleType<*> = this
}
