// Stand-in for Minecraft's whole-number block state property (host class, not rebuilt): a value
// from min to max, read from its decimal form.
package net.minecraft.world.level.block.state.properties

import java.util.Optional

class IntegerProperty private constructor(name: String, val min: Int, val max: Int) : Property<Int>(name) {
    override fun getValue(value: String): Optional<Int> = Optional.ofNullable(value.toIntOrNull()?.takeIf { it in min..max })

    companion object {
        @JvmStatic
        fun create(name: String, min: Int, max: Int): IntegerProperty = IntegerProperty(name, min, max)
    }
}
