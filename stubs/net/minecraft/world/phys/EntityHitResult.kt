// Stand-in for Minecraft's entity hit (host class, not rebuilt): the entity under the crosshair.
package net.minecraft.world.phys

import net.minecraft.world.entity.Entity

class EntityHitResult(val entity: Entity, location: Vec3) : HitResult(location) {
    override val type: Type get() = Type.ENTITY

    /** Intermediary name of [entity]. */
    fun method_17782(): Entity = entity
}
