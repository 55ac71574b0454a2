// Stand-in for Minecraft's attribute registry (host class, not rebuilt): the entity scale.
package net.minecraft.world.entity.ai.attributes

import net.minecraft.core.Holder

object Attributes {
    @JvmField val SCALE: Holder<Attribute> = object : Holder<Attribute> {
        private val attribute = Attribute("attribute.name.scale", 1.0)
        override fun value(): Attribute = attribute
    }
}
