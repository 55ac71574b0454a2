// Intermediary name of the stand-in RenderType.
package net.minecraft

typealias class_1921 = net.minecraft.client.renderer.RenderType
