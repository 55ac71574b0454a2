// Intermediary name of the stand-in Shapes.
package net.minecraft

typealias class_259 = net.minecraft.world.phys.shapes.Shapes
