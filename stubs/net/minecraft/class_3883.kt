// Intermediary name of the stand-in RenderLayerParent.
package net.minecraft

typealias class_3883<S, M> = net.minecraft.client.renderer.entity.RenderLayerParent<S, M>
