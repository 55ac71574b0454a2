// Intermediary name of the stand-in RenderLayer.
package net.minecraft

typealias class_3887<S, M> = net.minecraft.client.renderer.entity.layers.RenderLayer<S, M>
