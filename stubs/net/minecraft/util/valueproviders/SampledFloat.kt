// Stand-in for Minecraft's sampled float (host type, not rebuilt).
package net.minecraft.util.valueproviders

import net.minecraft.util.RandomSource

fun interface SampledFloat {
    fun sample(random: RandomSource): Float
}
