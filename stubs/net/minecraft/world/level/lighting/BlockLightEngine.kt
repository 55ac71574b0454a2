// Stand-in for Minecraft's block light engine (host class, not rebuilt): the level light engine's
// block layer, whose emission of a block is its state's light (005 MixinBlockLightEngineLobby
// modifies getEmission's result); it propagates no light.
package net.minecraft.world.level.lighting

import net.minecraft.world.level.block.state.BlockState

class BlockLightEngine : LevelLightEngine.LayerListener() {
    /** The light the block at packed [pos] gives off. */
    fun getEmission(pos: Long, state: BlockState): Int = state.lightEmission

    /** Intermediary name of [getEmission]. */
    fun method_15474(pos: Long, state: BlockState): Int = getEmission(pos, state)
}
