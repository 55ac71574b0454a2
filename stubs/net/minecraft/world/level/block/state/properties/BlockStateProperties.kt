// Stand-in for Minecraft's shared block state properties (host class, not rebuilt): the ones the
// project reads.
package net.minecraft.world.level.block.state.properties

object BlockStateProperties {
    /** Whether a lamp, furnace or candle is lit. */
    @JvmField val LIT: BooleanProperty = BooleanProperty.create("lit")

    /** Intermediary name of [LIT]. */
    val field_12548: BooleanProperty get() = LIT
}
