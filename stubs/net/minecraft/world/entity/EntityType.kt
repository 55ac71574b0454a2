// Stand-in for Minecraft's entity type (host class, not rebuilt): the size of its entities and
// its name, the translation of its registry id.
package net.minecraft.world.entity

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.Player

class EntityType<T : Entity>(val width: Float, val height: Float, private val factory: (() -> T)? = null) {
    /** Whether entities of this type are saved: those the game can build again from a save. */
    fun canSerialize(): Boolean = factory != null
    fun getDescriptionId(): String =
        BuiltInRegistries.ENTITY_TYPE.getKey(this).let { "entity.${it?.namespace}.${it?.path}" }

    companion object {
        @JvmStatic
        fun getKey(type: EntityType<*>): Identifier? = BuiltInRegistries.ENTITY_TYPE.getKey(type)

        /** The type a save names under "id". */
        @JvmStatic
        fun by(input: net.minecraft.world.level.storage.TagValueInput): java.util.Optional<EntityType<*>> =
            java.util.Optional.ofNullable(input.getString("id").orElse(null)?.let(Identifier::tryParse)?.let { BuiltInRegistries.ENTITY_TYPE.getOptional(it).orElse(null) })

        /** A new entity of [type], read from [input]; empty when the type cannot be built. */
        @JvmStatic
        fun create(type: EntityType<*>, input: net.minecraft.world.level.storage.TagValueInput, level: net.minecraft.world.level.Level, reason: EntitySpawnReason): java.util.Optional<Entity> =
            java.util.Optional.ofNullable(type.factory?.invoke()?.also { it.load(input) })

        @JvmField
        val PLAYER: EntityType<Player> =
            Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier("minecraft", "player"), EntityType(0.6f, 1.8f))
    }
}
