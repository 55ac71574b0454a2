package org.melmevik.polyplus.client.gui.preview

import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Player previews drawn on vanilla screens (outside Compose), such as the pause menu's column.
 * Each [register]ed preview keeps its settings; [drawFaded] draws the placeholder figure with the
 * game's GUI fills (the game's player renderer isn't part of this program).
 */
object PlayerPreviewOffscreen {
    class Preview internal constructor() {
        /** Drawn on a vanilla screen rather than in a Compose window. */
        var vanillaHost = false
        var source: PlayerPreviewSource = PlayerPreviewSource.LocalLive
        var autoSpin = false
        /** Where the figure sits in its box: 0 top, 1 bottom. */
        var verticalAnchor = 1f
        var initialYaw = DEFAULT_YAW
        internal val createdAt = System.nanoTime()

        /** The yaw now: the initial yaw, turning slowly when [autoSpin]. */
        fun yaw(): Float = if (autoSpin) initialYaw + (System.nanoTime() - createdAt) / 1e9f * SPIN_DEGREES_PER_SECOND else initialYaw
    }

    private val previews = mutableListOf<Preview>()

    fun register(): Preview = Preview().also { synchronized(previews) { previews += it } }

    /** Draws [preview] into the box at [x], [y] of [width] x [height] (framebuffer pixels), at [alpha]. */
    fun drawFaded(preview: Preview, g: GuiGraphicsExtractor, x: Float, y: Float, width: Float, height: Float, alpha: Float) {
        if (width <= 0f || height <= 0f || alpha <= 0f) return
        val unit = height / FIGURE_HEIGHT
        val left = x + (width - FIGURE_WIDTH * unit) / 2f
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24
        for (part in figure(previewSlim(preview.source), preview.yaw())) {
            val x0 = left + part.x * unit
            val y0 = y + part.y * unit
            g.fill(x0.toInt(), y0.toInt(), (x0 + part.w * unit).toInt(), (y0 + part.h * unit).toInt(), a or if (part.head) HEAD_RGB else BODY_RGB)
        }
    }

    private const val SPIN_DEGREES_PER_SECOND = 20f
    private const val BODY_RGB = 0x5B7A99
    private const val HEAD_RGB = 0xC9A27E
}
