// Stand-in for Minecraft's random source (host class, not rebuilt): java.util.Random behind its interface.
package net.minecraft.util

import java.util.Random

interface RandomSource {
    fun nextFloat(): Float
    fun nextInt(bound: Int): Int

    companion object {
        @JvmStatic
        fun create(): RandomSource = create(System.nanoTime())

        @JvmStatic
        fun create(seed: Long): RandomSource = object : RandomSource {
            private val random = Random(seed)
            override fun nextFloat(): Float = random.nextFloat()
            override fun nextInt(bound: Int): Int = random.nextInt(bound)
        }
    }
}
