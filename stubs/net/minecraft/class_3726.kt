// Intermediary name of the stand-in CollisionContext.
package net.minecraft

typealias class_3726 = net.minecraft.world.phys.shapes.CollisionContext
