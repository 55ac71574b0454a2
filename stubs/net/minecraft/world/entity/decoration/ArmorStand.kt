// Stand-in for Minecraft's armor stand (host class, not rebuilt).
package net.minecraft.world.entity.decoration

import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity

class ArmorStand(type: EntityType<*>) : LivingEntity(type)
