// Stand-in for Minecraft's entity type (host class, not rebuilt): the size of its entities and
// its name, the translation of its registry id.
package net.minecraft.world.entity

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.Player

class EntityType<T : Entity>(val width: Float, val height: Float) {
    fun getDescriptionId(): String =
        BuiltInRegistries.ENTITY_TYPE.getKey(this).let { "entity.${it?.namespace}.${it?.path}" }

    companion object {
        @JvmField
        val PLAYER: EntityType<Player> =
            Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier("minecraft", "player"), EntityType(0.6f, 1.8f))
    }
}
