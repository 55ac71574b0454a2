// Intermediary name of the stand-in Registries.
package net.minecraft

typealias class_7924 = net.minecraft.core.registries.Registries
