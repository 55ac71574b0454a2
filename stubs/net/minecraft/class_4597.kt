// Intermediary name of the stand-in MultiBufferSource.
package net.minecraft

typealias class_4597 = net.minecraft.client.renderer.MultiBufferSource
