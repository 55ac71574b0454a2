// Stand-in for Minecraft's true/false block state property (host class, not rebuilt): read from
// "true" or "false".
package net.minecraft.world.level.block.state.properties

import java.util.Optional

class BooleanProperty private constructor(name: String) : Property<Boolean>(name) {
    override fun getValue(value: String): Optional<Boolean> = Optional.ofNullable(value.toBooleanStrictOrNull())

    companion object {
        @JvmStatic
        fun create(name: String): BooleanProperty = BooleanProperty(name)
    }
}
