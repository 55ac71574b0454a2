// Stand-in for Minecraft's particle types (host class, not rebuilt): the ones the project spawns, registered
// under their ids.
package net.minecraft.core.particles

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

object ParticleTypes {
    @JvmField
    val POOF: SimpleParticleType = Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier("minecraft", "poof"), SimpleParticleType(false))

    @JvmField val ASH: SimpleParticleType = register("ash", SimpleParticleType(false))
    @JvmField val SMOKE: SimpleParticleType = register("smoke", SimpleParticleType(false))
    @JvmField val WHITE_ASH: SimpleParticleType = register("white_ash", SimpleParticleType(false))
    /**
     * Built here as a plain type with only the limiter flag and no codec for its options, unlike
     * Minecraft, where the block particle type also carries the codecs that read and write its
     * BlockParticleOption.
     */
    @JvmField val BLOCK: ParticleType<BlockParticleOption> = register("block", ParticleType<BlockParticleOption>(false))
    @JvmField val END_ROD: SimpleParticleType = register("end_rod", SimpleParticleType(false))
    @JvmField val FIREWORK: SimpleParticleType = register("firework", SimpleParticleType(false))
    @JvmField val HAPPY_VILLAGER: SimpleParticleType = register("happy_villager", SimpleParticleType(false))
    @JvmField val TOTEM_OF_UNDYING: SimpleParticleType = register("totem_of_undying", SimpleParticleType(false))
    @JvmField val WAX_ON: SimpleParticleType = register("wax_on", SimpleParticleType(true))
    @JvmField val WAX_OFF: SimpleParticleType = register("wax_off", SimpleParticleType(true))

    private fun <T : ParticleType<*>> register(name: String, type: T): T =
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier("minecraft", name), type)

    /** Intermediary name of [POOF]. */
    val field_11203: SimpleParticleType get() = POOF

    /** Intermediary names of [WAX_ON] and [WAX_OFF]. */
    val field_29642: SimpleParticleType get() = WAX_ON
    val field_29643: SimpleParticleType get() = WAX_OFF
}
