// Hashed name of the stand-in Minecraft Entity.
package net.minecraft.unmapped

typealias C_42232651 = net.minecraft.world.entity.Entity
