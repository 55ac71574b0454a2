// Intermediary name of the stand-in OverlayTexture.
package net.minecraft

typealias class_4608 = net.minecraft.client.renderer.texture.OverlayTexture
