// Stand-in for Minecraft's render layer parent (host class, not rebuilt): the renderer a layer draws
// over, which holds the model the layer poses its parts from.
package net.minecraft.client.renderer.entity

fun interface RenderLayerParent<S, M> {
    fun getModel(): M
}
