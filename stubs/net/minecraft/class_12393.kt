// Intermediary name of the stand-in TextureFilteringMethod.
package net.minecraft

typealias class_12393 = net.minecraft.client.TextureFilteringMethod
