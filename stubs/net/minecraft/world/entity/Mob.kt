// Stand-in for Minecraft's mob (host class, not rebuilt): a living entity with its own mind.
package net.minecraft.world.entity

open class Mob(type: EntityType<*>) : LivingEntity(type)
