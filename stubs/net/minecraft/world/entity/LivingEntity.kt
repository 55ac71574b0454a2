// Stand-in for Minecraft's living entity (host class, not rebuilt): pickable while it is in the world.
package net.minecraft.world.entity

open class LivingEntity(type: EntityType<*>) : Entity(type) {
    override fun isPickable(): Boolean = !isRemoved()
}
