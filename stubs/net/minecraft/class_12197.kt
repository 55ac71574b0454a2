// Intermediary name of the stand-in EnvironmentAttribute.
package net.minecraft

typealias class_12197<T> = net.minecraft.world.attribute.EnvironmentAttribute<T>
