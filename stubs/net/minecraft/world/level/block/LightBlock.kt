// Stand-in for Minecraft's light block (host class, not rebuilt): the invisible block whose LEVEL
// (0 to 15) is the light it gives.
package net.minecraft.world.level.block

import net.minecraft.world.level.block.state.properties.IntegerProperty

class LightBlock : Block() {
    companion object {
        @JvmField val LEVEL: IntegerProperty = IntegerProperty.create("level", 0, 15)

        /** Intermediary name of [LEVEL]. */
        val field_31187: IntegerProperty get() = LEVEL
    }
}
