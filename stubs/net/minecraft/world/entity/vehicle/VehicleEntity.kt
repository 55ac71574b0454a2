// Stand-in for Minecraft's vehicle entities (host class, not rebuilt): boats and minecarts.
package net.minecraft.world.entity.vehicle

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType

abstract class VehicleEntity(type: EntityType<*>) : Entity(type)
