package org.melmevik.polyplus.client.gui.preview

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment

/**
 * Player previews rendered into bitmaps (wardrobe portraits, bitmap previews), cached per key while
 * a caller [retain]s it. The game's player renderer isn't part of this program: a capture draws the
 * placeholder figure of [PlayerPreview], and no preview entity ever goes through the game's
 * renderers (so [previewEquipment] finds none and [isDirectPreview] is false).
 */
object PlayerPreviewRenderer {
    private val bitmaps = ConcurrentHashMap<String, ImageBitmap>()
    private val holds = ConcurrentHashMap<String, Int>()

    @Volatile
    private var rendering = false

    fun retain(key: String) {
        holds.merge(key, 1, Int::plus)
    }

    /** Drops [key]'s bitmap once its last holder lets go. */
    fun release(key: String) {
        if (holds.computeIfPresent(key) { _, n -> (n - 1).takeIf { it > 0 } } == null) bitmaps.remove(key)
    }

    fun cached(key: String): ImageBitmap? = bitmaps[key]

    /**
     * Renders [source] at [yaw] into a [width] x [height] bitmap, the figure [modelScale] high
     * (0.35 fills it) and placed by [verticalAnchor]; cached under [previewKey]. Null for an empty size.
     */
    fun capture(
        source: PlayerPreviewSource,
        yaw: Float,
        pitch: Float,
        width: Int,
        height: Int,
        modelScale: Float,
        verticalAnchor: Float,
        previewKey: String,
    ): ImageBitmap? {
        if (width <= 0 || height <= 0) return null
        rendering = true
        try {
            val image = ImageBitmap(width, height)
            val canvas = Canvas(image)
            val figureHeight = height * (modelScale / FILL_SCALE).coerceIn(MIN_FILL, 1f)
            val unit = figureHeight / FIGURE_HEIGHT
            val top = (height - figureHeight) * verticalAnchor
            val left = (width - FIGURE_WIDTH * unit) / 2f
            for (part in figure(previewSlim(source), yaw)) {
                val paint = Paint().apply { color = if (part.head) HEAD else BODY }
                val x = left + part.x * unit
                val y = top + part.y * unit
                canvas.drawRect(Rect(Offset(x, y), Offset(x + part.w * unit, y + part.h * unit)), paint)
            }
            bitmaps[previewKey] = image
            return image
        } finally {
            rendering = false
        }
    }

    /** Whether a preview is being drawn right now. */
    fun isRenderingPreview(): Boolean = rendering

    /** Whether the game's renderer is drawing a preview entity straight to the screen. */
    fun isDirectPreview(): Boolean = false

    /** Whether a preview is building its own level (whose load OneConfig's world events must not see): previews build none here. */
    @JvmStatic
    fun isBuildingLevel(): Boolean = false

    /** The cosmetics a preview entity with [entityId] wears instead of its own. */
    fun previewEquipment(entityId: Int): CosmeticEquipment? = null
}
