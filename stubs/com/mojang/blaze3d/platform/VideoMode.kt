// Stand-in for blaze3d's monitor video mode (host class, not rebuilt): its size, colour bits and
// refresh rate.
package com.mojang.blaze3d.platform

data class VideoMode(val width: Int, val height: Int, val redBits: Int, val greenBits: Int, val blueBits: Int, val refreshRate: Int) {
    /** Intermediary names of the size, refresh rate and colour bits. */
    fun method_1668(): Int = width
    fun method_1669(): Int = height
    fun method_1671(): Int = refreshRate
    fun method_1666(): Int = redBits
    fun method_1667(): Int = greenBits
    fun method_1672(): Int = blueBits
}
