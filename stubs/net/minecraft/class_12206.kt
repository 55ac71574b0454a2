// Intermediary name of the stand-in EnvironmentAttributes.
package net.minecraft

typealias class_12206 = net.minecraft.world.attribute.EnvironmentAttributes
