// Stand-in for Minecraft's projectile (host class, not rebuilt).
package net.minecraft.world.entity.projectile

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType

open class Projectile(type: EntityType<*>) : Entity(type)
