// Stand-in for Minecraft's block type (host class, not rebuilt): its state, its name (the
// translation of its registry id) and the few properties the lobby reads of it: whether it
// collides (a full cube) or not, the features it needs (vanilla), the light it gives, whether placing another block replaces it,
// and the fluid it holds.
package net.minecraft.world.level.block

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.world.flag.FeatureElement
import net.minecraft.world.flag.FeatureFlagSet
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FluidState

open class Block(internal val properties: Properties = Properties()) : FeatureElement {
    private val defaultState = BlockState(this)

    fun defaultBlockState(): BlockState = defaultState

    /** Intermediary name of [defaultBlockState]. */
    fun method_9564(): BlockState = defaultBlockState()

    val stateDefinition = net.minecraft.world.level.block.state.StateDefinition()

    fun getDescriptionId(): String =
        BuiltInRegistries.BLOCK.getKey(this).let { "block.${it?.namespace}.${it?.path}" }

    fun getName(): Component = Component.translatable(getDescriptionId())

    /** The item registered under this block's id; air when it has none. */
    fun asItem(): Item {
        val none = Items.AIR
        return BuiltInRegistries.BLOCK.getKey(this)?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) } ?: none
    }

    /** Intermediary name of [asItem]. */
    fun method_8389(): Item = asItem()

    /** The stand-in's blocks are all vanilla ones. */
    override fun requiredFeatures(): FeatureFlagSet = FeatureFlags.VANILLA_SET

    /** Intermediary name of [getName]. */
    fun method_9518(): Component = getName()

    class Properties(
        val collides: Boolean = true,
        val lightEmission: Int = 0,
        val replaceable: Boolean = false,
        val fluid: FluidState = FluidState.EMPTY,
        val air: Boolean = false,
    )
}
