// Stand-in for Minecraft's block state definition (host class, not rebuilt): a block's properties
// by name; the stand-in's blocks have none.
package net.minecraft.world.level.block.state

import net.minecraft.world.level.block.state.properties.Property

class StateDefinition(private val properties: Map<String, Property<*>> = emptyMap()) {
    fun getProperty(name: String): Property<*>? = properties[name]
}
