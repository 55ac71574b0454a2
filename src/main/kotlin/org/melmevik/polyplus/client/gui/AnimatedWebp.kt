/*
 * Walks the RIFF chunks to collect the canvas size from VP8X and each ANMF frame, then replays the
 * frames onto one RGBA canvas that persists from frame to frame. After each frame is drawn, a
 * downscaled copy of the whole canvas is emitted. Only after that copy is the frame's rectangle
 * cleared when its dispose flag is set, so disposal affects the next frame only. All state is
 * local to one decode call.
 */
package org.melmevik.polyplus.client.gui

import org.melmevik.compose.render.PolyBitmap

/**
 * Decodes animated WebP (VP8X + ANMF) into full-canvas frames by hand:
 * lossless (VP8L) frames go through [WebpLossless], other frames are re-wrapped
 * as standalone images for [PolyBitmap.decode], and each is composited per the
 * blend/dispose flags. Files without animation frames are decoded as a single still.
 * [decode] downscales every frame so its height fits the given maximum.
 */
object AnimatedWebp {
    /** Duration used for ANMF frames with a zero duration, and for still images. */
    private const val DEFAULT_FRAME_MS = 50

    /** VP8X alpha flag, set when wrapping alpha-bearing frame payloads. */
    private const val ALPHA_FLAG = 0x10

    /**
     * x and y are already doubled to pixels, width and height already have the +1 applied, and
     * data begins at the frame's first sub-chunk header.
     */
    private class Frame(
        val x: Int, val y: Int,
        val width: Int, val height: Int,
        val durationMs: Int,
        val blend: Boolean,
        val dispose: Boolean,
        val data: ByteArray
    )

    /** Decodes [bytes] into downscaled frames paired with their durations. */
    fun decode(bytes: ByteArray, maxHeight: Int): Pair<List<PolyBitmap>, IntArray>? {
        /**
         * Shorter or mismatched input yields null instead of throwing.
         */
        if (bytes.size < 12 || fourcc(bytes, 0) != "RIFF" || fourcc(bytes, 8) != "WEBP") return null

        var canvasWidth = 0
        var canvasHeight = 0
        val frames = ArrayList<Frame>()
        var pos = 12
        while (pos + 8 <= bytes.size) {
            val id = fourcc(bytes, pos)
            val size = u32(bytes, pos + 4)
            val start = pos + 8
            // A size with the top bit set reads as negative from u32. A negative size or a payload
            // past the end stops the scan, and the frames already collected are kept.
            if (size < 0 || start + size > bytes.size) break

            when (id) {
                "VP8X" -> if (size >= 10) {
                    // Both dimensions are stored minus one, so bytes FF 01 00 give 511 + 1 = 512.
                    canvasWidth = u24(bytes, start + 4) + 1
                    canvasHeight = u24(bytes, start + 7) + 1
                }
                "ANMF" -> if (size >= 16) {
                    // Offsets are stored halved, so a stored 5 places the frame at pixel 10.
                    val x = u24(bytes, start) * 2
                    val y = u24(bytes, start + 3) * 2
                    val width = u24(bytes, start + 6) + 1
                    val height = u24(bytes, start + 9) + 1
                    val duration = u24(bytes, start + 12).takeIf { it > 0 } ?: DEFAULT_FRAME_MS
                    // Bit 1 set means no blending, so blend is true when it is clear. Bit 0 set
                    // means the frame's area is cleared to transparent after it is shown.
                    val blend = (bytes[start + 15].toInt() and 0x02) == 0
                    val dispose = (bytes[start + 15].toInt() and 0x01) != 0
                    val data = bytes.copyOfRange(start + 16, start + size)
                    frames.add(Frame(x, y, width, height, duration, blend, dispose, data))
                }
            }
            // Payloads are padded to an even length, so a 7-byte chunk advances the position by 8
            // + 7 + 1 = 16.
            pos = start + size + (size and 1)
        }
        if (frames.isEmpty() || canvasWidth <= 0 || canvasHeight <= 0) {
            // Not animated: decode the whole file as a still image
            val still = (if (fourcc(bytes, 12) == "VP8L") lossless(bytes, 12) else PolyBitmap.decode(bytes)) ?: return null
            return Pair(listOf(downscale(still.pixels, still.width, still.height, factor(still.height, maxHeight))), intArrayOf(DEFAULT_FRAME_MS))
        }

        /**
         * Rejects canvases whose RGBA byte count would overflow an Int, such as 30000 x 30000 x 4
         * = 3.6 billion.
         */
        if (canvasWidth.toLong() * canvasHeight * 4 > Int.MAX_VALUE) return null
        val factor = factor(canvasHeight, maxHeight)
        val canvas = ByteArray(canvasWidth * canvasHeight * 4)
        val out = ArrayList<PolyBitmap>(frames.size)
        val durations = IntArray(frames.size)
        frames.forEachIndexed { index, frame ->
            val image = if (fourcc(frame.data, 0) == "VP8L") lossless(frame.data, 0) else PolyBitmap.decode(standalone(frame))
            if (image != null) draw(canvas, canvasWidth, canvasHeight, frame, image)
            out.add(downscale(canvas, canvasWidth, canvasHeight, factor))
            durations[index] = frame.durationMs
            if (frame.dispose) clear(canvas, canvasWidth, canvasHeight, frame)
        }
        return Pair(out, durations)
    }

    /**
     * Wraps an ANMF frame as a standalone RIFF WebP. Frames that carry
     * transparency ("ALPH") get a matching VP8X chunk with the alpha flag set.
     */
    private fun standalone(frame: Frame): ByteArray {
        val alpha = fourcc(frame.data, 0) == "ALPH"
        val body = if (alpha) {
            // The chunk is 18 bytes: the id, a size of 10, the flags byte, three reserved bytes,
            // then the width and height minus one at offsets 12 and 15.
            ByteArray(18).also {
                "VP8X".toByteArray(Charsets.US_ASCII).copyInto(it)
                putU32(it, 4, 10)
                it[8] = ALPHA_FLAG.toByte()
                putU24(it, 12, frame.width - 1)
                putU24(it, 15, frame.height - 1)
            } + frame.data
        } else frame.data
        val riff = ByteArray(12)
        "RIFF".toByteArray(Charsets.US_ASCII).copyInto(riff)
        // The RIFF size counts the "WEBP" tag as well as the body, which is why 4 is added.
        putU32(riff, 4, body.size + 4)
        "WEBP".toByteArray(Charsets.US_ASCII).copyInto(riff, 8)
        return riff + body
    }

    /**
     * Places the frame at its offset and clips it to the canvas's right and bottom edges. Without
     * blending, or where the source is opaque, the pixel is replaced outright. With blending,
     * fully transparent source pixels leave the canvas as it was.
     */
    private fun draw(canvas: ByteArray, width: Int, height: Int, frame: Frame, image: PolyBitmap) {
        val src = image.pixels
        val w = minOf(image.width, width - frame.x)
        val h = minOf(image.height, height - frame.y)
        for (row in 0 until h) for (col in 0 until w) {
            val s = (row * image.width + col) * 4
            val d = ((frame.y + row) * width + frame.x + col) * 4
            val sa = src[s + 3].toInt() and 0xFF
            if (!frame.blend || sa == 255) {
                src.copyInto(canvas, d, s, s + 4)
            } else if (sa != 0) {
                // Source-over onto the persistent canvas, in straight alpha.
                val da = canvas[d + 3].toInt() and 0xFF
                // For example, sa 128 over da 255 gives keep 127 and oa 255, so the colours mix
                // about half and half. Here sa is at least 1, so oa is never zero.
                val keep = da * (255 - sa) / 255
                val oa = sa + keep
                for (c in 0..2) {
                    val sc = src[s + c].toInt() and 0xFF
                    val dc = canvas[d + c].toInt() and 0xFF
                    canvas[d + c] = ((sc * sa + dc * keep) / oa).toByte()
                }
                canvas[d + 3] = oa.toByte()
            }
        }
    }

    /**
     * Frames that start at or past the right edge clear nothing.
     */
    private fun clear(canvas: ByteArray, width: Int, height: Int, frame: Frame) {
        val right = minOf(frame.x + frame.width, width)
        val bottom = minOf(frame.y + frame.height, height)
        if (frame.x >= right) return
        for (row in frame.y until bottom) {
            canvas.fill(0, (row * width + frame.x) * 4, (row * width + right) * 4)
        }
    }

    private fun lossless(bytes: ByteArray, chunk: Int): PolyBitmap? = runCatching {
        // The payload length is capped at the bytes actually present. Any exception thrown during
        // decoding becomes null.
        val image = WebpLossless.decode(bytes, chunk + 8, minOf(u32(bytes, chunk + 4), bytes.size - chunk - 8))
        val pixels = ByteArray(image.argb.size * 4)
        for (i in image.argb.indices) {
            val c = image.argb[i]
            pixels[i * 4] = (c shr 16).toByte()
            pixels[i * 4 + 1] = (c shr 8).toByte()
            pixels[i * 4 + 2] = c.toByte()
            // ushr keeps alpha from sign-extending, and toByte keeps only the low 8 bits of each
            // shifted value.
            pixels[i * 4 + 3] = (c ushr 24).toByte()
        }
        PolyBitmap(image.width, image.height, pixels)
    }.getOrNull()

    /**
     * Ceiling division: a height of 300 with maxHeight 128 gives 3, and any height already within
     * the limit gives 1.
     */
    private fun factor(height: Int, maxHeight: Int): Int = ((height + maxHeight - 1) / maxHeight).coerceAtLeast(1)

    /**
     * Colour is weighted by alpha so transparent pixels do not darken the average. Alpha is
     * divided by the full block area, so blocks cut short at an edge come out fainter. At factor 1
     * the pixels are copied, so later changes to the canvas cannot alter frames already emitted.
     */
    private fun downscale(pixels: ByteArray, width: Int, height: Int, factor: Int): PolyBitmap {
        if (factor == 1) return PolyBitmap(width, height, pixels.copyOf())
        val w = (width / factor).coerceAtLeast(1)
        val h = (height / factor).coerceAtLeast(1)
        val out = ByteArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0L
            var g = 0L
            var b = 0L
            var a = 0L
            for (dy in 0 until factor) {
                val sy = y * factor + dy
                if (sy >= height) break
                for (dx in 0 until factor) {
                    val sx = x * factor + dx
                    if (sx >= width) break
                    val i = (sy * width + sx) * 4
                    val pa = pixels[i + 3].toLong() and 0xFF
                    r += (pixels[i].toLong() and 0xFF) * pa
                    g += (pixels[i + 1].toLong() and 0xFF) * pa
                    b += (pixels[i + 2].toLong() and 0xFF) * pa
                    a += pa
                }
            }
            val o = (y * w + x) * 4
            // Blocks with zero total alpha stay all zero.
            if (a > 0) {
                out[o] = (r / a).toInt().toByte()
                out[o + 1] = (g / a).toInt().toByte()
                out[o + 2] = (b / a).toInt().toByte()
                out[o + 3] = (a / (factor * factor)).toInt().toByte()
            }
        }
        return PolyBitmap(w, h, out)
    }

    private fun fourcc(bytes: ByteArray, at: Int): String {
        if (at + 4 > bytes.size) return ""
        return String(bytes, at, 4, Charsets.US_ASCII)
    }

    /**
     * Little-endian read: bytes 01 02 03 give 0x030201.
     */
    private fun u24(bytes: ByteArray, at: Int): Int =
        (bytes[at].toInt() and 0xFF) or
            ((bytes[at + 1].toInt() and 0xFF) shl 8) or
            ((bytes[at + 2].toInt() and 0xFF) shl 16)

    private fun u32(bytes: ByteArray, at: Int): Int =
        u24(bytes, at) or ((bytes[at + 3].toInt() and 0xFF) shl 24)

    private fun putU24(bytes: ByteArray, at: Int, value: Int) {
        bytes[at] = value.toByte()
        bytes[at + 1] = (value shr 8).toByte()
        bytes[at + 2] = (value shr 16).toByte()
    }

    private fun putU32(bytes: ByteArray, at: Int, value: Int) {
        putU24(bytes, at, value)
        bytes[at + 3] = (value shr 24).toByte()
    }
}
