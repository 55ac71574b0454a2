// Intermediary name of the stand-in GameRenderer.
package net.minecraft

typealias class_757 = net.minecraft.client.renderer.GameRenderer
