// Intermediary name of the stand-in LevelRenderer.
package net.minecraft

typealias class_761 = net.minecraft.client.renderer.LevelRenderer
