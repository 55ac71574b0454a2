// Stand-in for Minecraft's block state property (host class, not rebuilt): a named value a block
// state has, read from its string form.
package net.minecraft.world.level.block.state.properties

import java.util.Optional

abstract class Property<T : Comparable<T>>(val name: String) {
    abstract fun getValue(value: String): Optional<T>
}
