// Stand-in for Minecraft's particle types (host class, not rebuilt): the ones the project spawns, registered
// under their ids.
package net.minecraft.core.particles

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

object ParticleTypes {
    @JvmField
    val POOF: SimpleParticleType = Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier("minecraft", "poof"), SimpleParticleType(false))

    /** Intermediary name of [POOF]. */
    val field_11203: SimpleParticleType get() = POOF
}
