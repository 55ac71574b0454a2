// Stand-in for Minecraft's entity model (host class, not rebuilt; no renderer): a model's root part,
// which the render layers of its renderer draw from.
package net.minecraft.client.model

import net.minecraft.client.model.geom.ModelPart

abstract class EntityModel<S> {
    abstract fun root(): ModelPart
}
