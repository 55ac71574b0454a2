// Stand-in for Minecraft's block state (host class, not rebuilt): the block it is a state of and
// what its block's properties say of it (shape, light, fluid, tags).
package net.minecraft.world.level.block.state

import net.minecraft.core.BlockPos
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

class BlockState(@get:JvmName("blockProperty") val block: Block) {
    fun getBlock(): Block = block

    /** Intermediary names of [getBlock], [isAir], [getCollisionShape] and [getFluidState]. */
    fun method_26204(): Block = getBlock()
    fun method_26215(): Boolean = isAir
    fun method_26220(level: BlockGetter, pos: BlockPos): VoxelShape = getCollisionShape(level, pos)
    fun method_26227(): FluidState = getFluidState()

    @get:JvmName("isAirProperty")
    val isAir: Boolean get() = block.properties.air

    fun isAir(): Boolean = isAir

    val lightEmission: Int get() = block.properties.lightEmission

    /** Intermediary name of [lightEmission]'s getter. */
    fun method_26213(): Int = lightEmission

    /** The stand-in's blocks have one state each and declare no properties. */
    fun hasProperty(property: net.minecraft.world.level.block.state.properties.Property<*>): Boolean = false

    fun <T : Comparable<T>> getValue(property: net.minecraft.world.level.block.state.properties.Property<T>): T =
        throw IllegalArgumentException("Cannot get property ${property.name} as it does not exist in $block")

    /** Intermediary names of [hasProperty] and [getValue]. */
    fun method_28498(property: net.minecraft.world.level.block.state.properties.Property<*>): Boolean = hasProperty(property)
    fun <T : Comparable<T>> method_11654(property: net.minecraft.world.level.block.state.properties.Property<T>): T = getValue(property)

    /** A full opaque cube hides what is behind it. */
    val isSolidRender: Boolean get() = block.properties.collides && block.properties.fluid.isEmpty

    fun canBeReplaced(): Boolean = block.properties.replaceable

    fun getFluidState(): FluidState = block.properties.fluid

    @get:JvmName("fluidStateProperty")
    val fluidState: FluidState get() = getFluidState()

    fun getCollisionShape(level: BlockGetter, pos: BlockPos): VoxelShape =
        if (block.properties.collides) Shapes.block() else Shapes.empty()

    fun `is`(block: Block): Boolean = this.block === block

    /** Intermediary name of [is] (a block). */
    fun method_27852(block: Block): Boolean = `is`(block)

    /** The state with [property] set to [value]: the stand-in's blocks have one state each, so it is this one. */
    fun <T : Comparable<T>, V : T> setValue(property: net.minecraft.world.level.block.state.properties.Property<T>, value: V): BlockState = this

    fun `is`(tag: TagKey<Block>): Boolean = BlockTags.contains(tag, block)

    /** The stand-in's blocks hold no block entities. */
    fun hasBlockEntity(): Boolean = false

    /** Intermediary name of [setValue]. */
    fun <T : Comparable<T>, V : T> method_11657(property: net.minecraft.world.level.block.state.properties.Property<T>, value: V): BlockState =
        setValue(property, value)
}
