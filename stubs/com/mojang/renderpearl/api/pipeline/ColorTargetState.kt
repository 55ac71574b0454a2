// Stand-in for the game's colour target state (renderpearl; host library, not rebuilt): the blend a
// pipeline draws with, none by default.
package com.mojang.renderpearl.api.pipeline

data class ColorTargetState(val blend: BlendFunction?) {
    companion object {
        @JvmField val DEFAULT = ColorTargetState(null)
    }
}
