// Stand-in for Minecraft's player (host class, not rebuilt): its abilities.
package net.minecraft.world.entity.player

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity

open class Player(type: EntityType<*>) : LivingEntity(type) {
    private val abilities = Abilities()

    fun getAbilities(): Abilities = abilities
}
