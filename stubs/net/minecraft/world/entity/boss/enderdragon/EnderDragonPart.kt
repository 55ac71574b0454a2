// Stand-in for a part of Minecraft's ender dragon (host class, not rebuilt): a hitbox that
// belongs to its dragon.
package net.minecraft.world.entity.boss.enderdragon

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType

class EnderDragonPart(@JvmField val parentMob: Entity, type: EntityType<*>) : Entity(type) {
    override fun isPickable(): Boolean = true

    /** Intermediary name of [parentMob]. */
    val field_7007: Entity get() = parentMob
}
