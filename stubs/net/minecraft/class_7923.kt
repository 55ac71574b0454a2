// Intermediary name of the stand-in Minecraft BuiltInRegistries.
package net.minecraft

typealias class_7923 = net.minecraft.core.registries.BuiltInRegistries
