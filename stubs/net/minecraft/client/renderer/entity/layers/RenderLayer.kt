// Stand-in for Minecraft's render layer (host class, not rebuilt): one extra pass of a renderer (capes,
// armour, held items) drawn over its parent model.
package net.minecraft.client.renderer.entity.layers

import net.minecraft.client.model.EntityModel

abstract class RenderLayer<S, M : EntityModel<*>>(private val parentModel: M) {
    fun getParentModel(): M = parentModel
}
