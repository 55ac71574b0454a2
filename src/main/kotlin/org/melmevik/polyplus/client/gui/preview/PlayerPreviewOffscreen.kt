package org.melmevik.polyplus.client.gui.preview

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.melmevik.compose.backend.PolyCanvas

/**
 * Player previews drawn on vanilla screens (outside Compose), such as the pause menu's column.
 * Each [register]ed preview keeps its settings; [drawFaded] draws the placeholder figure with the
 * game's GUI fills or on a [PolyCanvas] (the game's player renderer isn't part of this program).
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
        /** The player's drag turn in degrees; [dragging] while a press that began on the figure lasts. */
        var dragging = false
        var dragYaw = 0f
        var dragPitch = 0f
        /** The figure's scale in its box ([FILL_SCALE] fills the height). */
        var modelScale = FILL_SCALE
        /** The box's size as a fraction of the screen's width and height. */
        var fw = 0f
        var fh = 0f

        /** The yaw now: the initial yaw plus the drag turn, turning slowly when [autoSpin]. */
        fun yaw(): Float = initialYaw + dragYaw + if (autoSpin) (System.nanoTime() - createdAt) / 1e9f * SPIN_DEGREES_PER_SECOND else 0f
    }

    private val previews = mutableListOf<Preview>()

    fun register(): Preview = Preview().also { synchronized(previews) { previews += it } }

    /** Draws [preview] into the box at [x], [y] of [width] x [height] (framebuffer pixels), at [alpha]. */
    fun drawFaded(preview: Preview, g: GuiGraphicsExtractor, x: Float, y: Float, width: Float, height: Float, alpha: Float) =
        drawParts(preview, x, y, width, height, alpha) { x0, y0, x1, y1, argb -> g.fill(x0.toInt(), y0.toInt(), x1.toInt(), y1.toInt(), argb) }

    /** The same, drawn on a canvas in framebuffer pixels. */
    fun drawFaded(preview: Preview, g: PolyCanvas, x: Float, y: Float, width: Float, height: Float, alpha: Float) {
        val paint = Paint()
        drawParts(preview, x, y, width, height, alpha) { x0, y0, x1, y1, argb -> paint.color = Color(argb); g.drawRect(x0, y0, x1, y1, paint) }
    }

    /** Hands each part of the figure to [fill] as its box and colour, [modelScale][Preview.modelScale] high and anchored as the preview says. */
    private inline fun drawParts(preview: Preview, x: Float, y: Float, width: Float, height: Float, alpha: Float, fill: (Float, Float, Float, Float, Int) -> Unit) {
        if (width <= 0f || height <= 0f || alpha <= 0f) return
        val figureHeight = height * (preview.modelScale / FILL_SCALE).coerceIn(MIN_FILL, 1f)
        val unit = figureHeight / FIGURE_HEIGHT
        val left = x + (width - FIGURE_WIDTH * unit) / 2f
        val top = y + (height - figureHeight) * preview.verticalAnchor
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt() shl 24
        for (part in figure(previewSlim(preview.source), preview.yaw())) {
            val x0 = left + part.x * unit
            val y0 = top + part.y * unit
            fill(x0, y0, x0 + part.w * unit, y0 + part.h * unit, a or if (part.head) HEAD_RGB else BODY_RGB)
        }
    }

    private const val SPIN_DEGREES_PER_SECOND = 20f
    private const val BODY_RGB = 0x5B7A99
    private const val HEAD_RGB = 0xC9A27E
}
