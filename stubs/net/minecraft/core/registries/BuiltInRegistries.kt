// Stand-in for Minecraft's built-in registries (host class, not rebuilt): blocks, items and
// entity types and particle types by id.
package net.minecraft.core.registries

import net.minecraft.core.Registry
import net.minecraft.core.particles.ParticleType
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

object BuiltInRegistries {
    @JvmField val BLOCK = Registry<Block>()
    @JvmField val ITEM = Registry<Item>()
    @JvmField val ENTITY_TYPE = Registry<EntityType<*>>()
    @JvmField val PARTICLE_TYPE = Registry<ParticleType<*>>()
    @JvmField val DATA_COMPONENT_INITIALIZERS = net.minecraft.core.component.DataComponentInitializers()

    /** Intermediary names of [BLOCK], [ENTITY_TYPE] and [ITEM]. */
    val field_41175: Registry<Block> get() = BLOCK
    val field_41177: Registry<EntityType<*>> get() = ENTITY_TYPE
    val field_41178: Registry<Item> get() = ITEM
    val field_41180: Registry<ParticleType<*>> get() = PARTICLE_TYPE
}
