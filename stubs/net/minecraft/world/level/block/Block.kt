// Stand-in for Minecraft's block type (host class, not rebuilt): its state and its name, the
// translation of its registry id.
package net.minecraft.world.level.block

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.world.level.block.state.BlockState

open class Block {
    private val defaultState = BlockState(this)

    fun defaultBlockState(): BlockState = defaultState

    fun getDescriptionId(): String =
        BuiltInRegistries.BLOCK.getKey(this).let { "block.${it?.namespace}.${it?.path}" }

    fun getName(): Component = Component.translatable(getDescriptionId())

    /** Intermediary name of [getName]. */
    fun method_9518(): Component = getName()
}
