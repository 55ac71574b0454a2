// Stand-in for Minecraft's dimension type (host class, not rebuilt): whether the sky lights it,
// whether it has a ceiling or a fixed time, and the clock it keeps time by.
package net.minecraft.world.level.dimension

import java.util.Optional
import net.minecraft.core.Holder
import net.minecraft.world.clock.WorldClock

class DimensionType(
    private val skyLight: Boolean,
    private val ceiling: Boolean = false,
    private val fixedTime: Boolean = false,
    private val clock: Holder<WorldClock>? = null,
) {
    fun hasSkyLight(): Boolean = skyLight

    fun hasCeiling(): Boolean = ceiling

    fun hasFixedTime(): Boolean = fixedTime

    fun defaultClock(): Optional<Holder<WorldClock>> = Optional.ofNullable(clock)
}
