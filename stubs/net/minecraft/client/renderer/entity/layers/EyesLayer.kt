// Stand-in for Minecraft's eyes layer (host class, not rebuilt): a layer drawn full-bright with its own
// render type (glowing eyes).
package net.minecraft.client.renderer.entity.layers

import net.minecraft.client.model.EntityModel
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.RenderLayerParent

abstract class EyesLayer<S, M : EntityModel<*>>(renderer: RenderLayerParent<S, M>) : RenderLayer<S, M>(renderer) {
    abstract fun renderType(): RenderType
}
