// Stand-in for Minecraft's attribute instance (host class, not rebuilt): an entity's base value of one
// attribute (no modifiers here, so its value is the base value).
package net.minecraft.world.entity.ai.attributes

import net.minecraft.core.Holder

class AttributeInstance(val attribute: Holder<Attribute>) {
    var baseValue: Double = attribute.value().defaultValue

    val value: Double get() = baseValue
}
