// Stand-in for Minecraft's entity renderer (host class, not rebuilt; no renderer): the name tag it shows
// over an entity, its name.
package net.minecraft.client.renderer.entity

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity

abstract class EntityRenderer {
    open fun getNameTag(entity: Entity): Component? = entity.getName()

    /** Intermediary name of [getNameTag]. */
    fun method_62426(entity: Entity): Component? = getNameTag(entity)
}
