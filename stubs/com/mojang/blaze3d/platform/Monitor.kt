// Stand-in for blaze3d's monitor (host class, not rebuilt): the video modes the display offers, as
// the desktop reports them (none where there is no display).
package com.mojang.blaze3d.platform

import java.awt.GraphicsEnvironment

class Monitor(private val modes: List<VideoMode>) {
    fun getModeCount(): Int = modes.size

    fun getMode(index: Int): VideoMode = modes[index]

    /** The index of [mode] among the monitor's modes, or -1. */
    fun getVideoModeIndex(mode: VideoMode): Int = modes.indexOf(mode)

    /** Intermediary names of [getModeCount], [getMode] and [getVideoModeIndex]. */
    fun method_1621(): Int = getModeCount()
    fun method_1620(index: Int): VideoMode = getMode(index)
    fun method_1619(mode: VideoMode): Int = getVideoModeIndex(mode)

    companion object {
        /** The desktop's screen, or null without one (headless). */
        fun primary(): Monitor? = runCatching {
            if (GraphicsEnvironment.isHeadless()) return null
            val modes = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.displayModes
                .map { VideoMode(it.width, it.height, 8, 8, 8, it.refreshRate.coerceAtLeast(0)) }.distinct()
            Monitor(modes)
        }.getOrNull()
    }
}
