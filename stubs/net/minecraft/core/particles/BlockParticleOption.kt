// Stand-in for Minecraft's block particle options (host class, not rebuilt): a particle showing a
// block state, such as the dust of a landing.
package net.minecraft.core.particles

import net.minecraft.world.level.block.state.BlockState

class BlockParticleOption(private val type: ParticleType<BlockParticleOption>, val state: BlockState) : ParticleOptions {
    override fun getType(): ParticleType<*> = type
}
