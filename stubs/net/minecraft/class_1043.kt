// Intermediary name of the stand-in DynamicTexture.
package net.minecraft

typealias class_1043 = net.minecraft.client.renderer.texture.DynamicTexture
