// Stand-in for Minecraft's maths helpers (host class, not rebuilt): the called members, plain maths.
package net.minecraft.util

import kotlin.math.floor

object Mth {
    @JvmStatic
    fun lerp(delta: Float, start: Float, end: Float): Float = start + delta * (end - start)

    @JvmStatic
    fun lerp(delta: Double, start: Double, end: Double): Double = start + delta * (end - start)

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else minOf(value, max)

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else minOf(value, max)

    @JvmStatic
    fun floor(value: Float): Int = floor(value.toDouble()).toInt()

    @JvmStatic
    fun floor(value: Double): Int = floor(value).toInt()

    /** The angle in degrees brought into [-180, 180). */
    @JvmStatic
    fun wrapDegrees(degrees: Float): Float {
        val wrapped = degrees % 360f
        return if (wrapped >= 180f) wrapped - 360f else if (wrapped < -180f) wrapped + 360f else wrapped
    }

    @JvmStatic
    fun wrapDegrees(degrees: Double): Double {
        val wrapped = degrees % 360.0
        return if (wrapped >= 180.0) wrapped - 360.0 else if (wrapped < -180.0) wrapped + 360.0 else wrapped
    }

    /** From [start] towards [end] by [delta], the short way round, in degrees. */
    @JvmStatic
    fun rotLerp(delta: Float, start: Float, end: Float): Float = start + delta * wrapDegrees(end - start)

    /** The smallest power of two at least [value]. */
    @JvmStatic
    fun smallestEncompassingPowerOfTwo(value: Int): Int = if (value <= 1) 1 else Integer.highestOneBit(value - 1) shl 1

    /** log2 of [value], rounded up. */
    @JvmStatic
    fun ceillog2(value: Int): Int = Integer.numberOfTrailingZeros(smallestEncompassingPowerOfTwo(value))

    /** Intermediary name of [floor] (Float). */
    @JvmStatic
    fun method_15375(value: Float): Int = floor(value)

    /** Intermediary name of [wrapDegrees] (Float). */
    @JvmStatic
    fun method_15393(degrees: Float): Float = wrapDegrees(degrees)

    /** Intermediary name of [rotLerp]. */
    @JvmStatic
    fun method_17821(delta: Float, start: Float, end: Float): Float = rotLerp(delta, start, end)

    @JvmStatic
    fun ceil(value: Double): Int = kotlin.math.ceil(value).toInt()

    /** Legacy (hashed) names of [wrapDegrees], [floor] and [ceil]. */
    @JvmStatic
    fun m_83449261(degrees: Float): Float = wrapDegrees(degrees)
    @JvmStatic
    fun m_26112402(degrees: Double): Double = wrapDegrees(degrees)
    @JvmStatic
    fun m_80489169(value: Double): Int = floor(value)
    @JvmStatic
    fun m_44742066(value: Float): Int = floor(value)
    @JvmStatic
    fun m_78771816(value: Double): Int = ceil(value)
}
