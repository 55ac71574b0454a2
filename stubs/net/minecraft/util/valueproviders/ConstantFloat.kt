// Stand-in for Minecraft's constant float provider (host class, not rebuilt).
package net.minecraft.util.valueproviders

import net.minecraft.util.RandomSource

class ConstantFloat private constructor(val value: Float) : SampledFloat {
    override fun sample(random: RandomSource): Float = value

    companion object {
        @JvmStatic
        fun of(value: Float): ConstantFloat = ConstantFloat(value)

        /** Intermediary name of [of]. */
        @JvmStatic
        fun method_33908(value: Float): ConstantFloat = of(value)
    }
}
