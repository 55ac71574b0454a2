// Intermediary name of the stand-in RegistryAccess.
package net.minecraft

typealias class_5455 = net.minecraft.core.RegistryAccess
