// Hashed name of the stand-in Minecraft Vec3.
package net.minecraft.unmapped

typealias C_94584382 = net.minecraft.world.phys.Vec3
