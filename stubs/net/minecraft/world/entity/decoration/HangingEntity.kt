// Stand-in for Minecraft's hanging entities (host class, not rebuilt): paintings, item frames, leashes.
package net.minecraft.world.entity.decoration

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType

abstract class HangingEntity(type: EntityType<*>) : Entity(type)
