// Stand-in for the game's colour target state (renderpearl; host library, not rebuilt): the blend a
// pipeline draws with (none by default), the target's format and which channels it writes.
package com.mojang.renderpearl.api.pipeline

import java.util.Optional

data class ColorTargetState(val blend: BlendFunction?, private val targetFormat: String = "RGBA8", val writeMask: Int = 0xF) {
    constructor(blend: Optional<BlendFunction>, format: String, writeMask: Int) : this(blend.orElse(null), format, writeMask)

    fun format(): String = targetFormat

    companion object {
        @JvmField val DEFAULT = ColorTargetState(null)
    }
}
