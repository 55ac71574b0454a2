package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.min
import kotlin.math.roundToInt
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap

/**
 * A sprite sheet of animation frames laid out in [columns] columns, row by row,
 * each frame shown for its own duration.
 */
class AnimatedPreview(
    val sheet: ImageBitmap,
    val frameWidth: Int,
    val frameHeight: Int,
    private val columns: Int,
    // One entry per frame, in milliseconds.
    durationsMs: IntArray,
) {
    val frameCount: Int = durationsMs.size

    /** End time of each frame, for finding the current one. */
    private val ends = IntArray(durationsMs.size)

    /**
     * Running totals, e.g. durations 100, 50, 200 give ends 100, 150, 350.
     */
    init {
        var total = 0
        for (i in durationsMs.indices) {
            total += durationsMs[i]
            ends[i] = total
        }
    }

    val totalMs: Int get() = ends.last()

    /** Which frame a time lands in, wrapping around the total duration. */
    fun frameAt(elapsedMs: Long): Int {
        // With ends 100, 150, 350, elapsed 400 wraps to t 50, which is frame 0.
        val t = (elapsedMs % totalMs).toInt()
        val index = ends.indexOfFirst { t < it }
        // Falls back to the last frame if no end exceeds t.
        return if (index < 0) frameCount - 1 else index
    }

    fun frameOffset(index: Int) = IntOffset((index % columns) * frameWidth, (index / columns) * frameHeight)
}

private const val MAX_SHEET_SIZE = 4096

/**
 * Packs [frames] into a single sprite sheet no larger than [MAX_SHEET_SIZE] on either side. Frames that
 * don't fit are dropped, and [durations] is trimmed to the frames that were packed.
 */
internal fun packSheet(
    frames: List<PolyBitmap>,
    durations: IntArray,
): AnimatedPreview {
    // Requires at least one frame, and every frame must match the first one's size.
    val frameWidth = frames.first().width
    val frameHeight = frames.first().height
    // Frames per sheet row: as many as fit in MAX_SHEET_SIZE, at least 1 even when one frame is
    // wider, and never more than there are frames. Example: 64px-wide frames, 100 of them, give 64
    // columns.
    val columns = (MAX_SHEET_SIZE / frameWidth).coerceIn(1, frames.size)
    // Caps the count at what fits in both directions; 64x64 frames allow at most 64 * 64 = 4096.
    val packed = minOf(frames.size, columns * (MAX_SHEET_SIZE / frameHeight).coerceAtLeast(1))
    // Rounds up so a partly filled last row still gets space; 100 frames in 64 columns take 2
    // rows.
    val rows = (packed + columns - 1) / columns
    val sheetWidth = columns * frameWidth
    val sheetPixels = ByteArray(sheetWidth * rows * frameHeight * 4)
    for (frameIndex in 0 until packed) {
        val frame = frames[frameIndex]
        val originX = (frameIndex % columns) * frameWidth
        val originY = (frameIndex / columns) * frameHeight
        for (row in 0 until frameHeight) {
            // Copied one row at a time because a frame row is 4 * frameWidth bytes but a sheet row
            // is 4 * sheetWidth.
            frame.pixels.copyInto(
                destination = sheetPixels,
                destinationOffset = ((originY + row) * sheetWidth + originX) * 4,
                startIndex = row * frameWidth * 4,
                endIndex = (row + 1) * frameWidth * 4,
            )
        }
    }

    return AnimatedPreview(
        sheet = PolyBitmap(sheetWidth, rows * frameHeight, sheetPixels).asComposeImageBitmap(),
        frameWidth = frameWidth,
        frameHeight = frameHeight,
        columns = columns,
        durationsMs = durations.copyOf(packed),
    )
}

/**
 * The preview for [url], taken from the cache or loaded through it; null while it loads or when [url]
 * is null.
 */
@Composable
fun rememberAnimatedPreview(url: String?): AnimatedPreview? {
    // Read synchronously so a cached preview shows on the first composition.
    val cached = url?.let { AnimatedPreviewCache.cached(it) }
    return produceState(initialValue = cached, key1 = url) {
        value = cached
        if (url != null && value == null) value = AnimatedPreviewCache.get(url)
    }.value
}

/** Draws [preview]'s current frame, centred and fitted to the available space. */
@Composable
@UiComposable
fun AnimatedPreviewImage(
    preview: AnimatedPreview,
    modifier: Modifier,
) {
    // Updated on every frame so the draw pass re-runs; `0` means no frame has arrived yet.
    val frameNanos by produceState(0L) {
        while (true) withFrameNanos { value = it }
    }
    // Start of the animation, reset whenever the preview changes.
    val startNanos = remember(preview) { System.nanoTime() }
    val drawSprite: DrawScope.() -> Unit = {
        // Reading `frameNanos` here subscribes the draw pass to the frame clock; nothing is drawn
        // before the first frame.
        if (frameNanos != 0L) {
            val frameIndex = preview.frameAt((System.nanoTime() - startNanos) / 1_000_000)
            // Same scale on both axes so the frame keeps its aspect; a 32x16 frame in 100x100
            // draws at 100x50, offset (0, 25).
            val scale = min(size.width / preview.frameWidth, size.height / preview.frameHeight)
            val drawWidth = (preview.frameWidth * scale).roundToInt()
            val drawHeight = (preview.frameHeight * scale).roundToInt()
            drawImage(
                image = preview.sheet,
                srcOffset = preview.frameOffset(frameIndex),
                srcSize = IntSize(preview.frameWidth, preview.frameHeight),
                dstOffset =
                    IntOffset(
                        ((size.width - drawWidth) / 2f).roundToInt(),
                        ((size.height - drawHeight) / 2f).roundToInt(),
                    ),
                dstSize = IntSize(drawWidth, drawHeight),
                filterQuality = FilterQuality.Low,
            )
        }
    }
    // The Spacer only supplies the layout size; all drawing happens in drawBehind.
    Spacer(modifier.drawBehind(drawSprite))
}
